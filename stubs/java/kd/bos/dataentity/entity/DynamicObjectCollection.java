/*
 * Platform stand-in: a list of business objects, such as query rows or the rows of an entry
 * collection.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
