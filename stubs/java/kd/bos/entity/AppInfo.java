/*
 * Platform stand-in: an application's metadata, as the data file's "apps" list gives it.
 */
package kd.bos.entity;

public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
