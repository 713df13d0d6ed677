/*
 * Platform stand-in: the base of an operation plug-in; the operation service calls it inside the
 * operation, before the objects are saved.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
