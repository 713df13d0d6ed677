/*
 * Platform stand-in: a logger writing to stderr; "{}" placeholders are filled in order, and a
 * Throwable given last is printed with its stack trace.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        write("INFO", msg);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(msg);
        int at = sb.indexOf("{}");
        for (int i = 0; i < args.length && at >= 0; i++) {
            sb.replace(at, at + 2, String.valueOf(args[i]));
            at = sb.indexOf("{}", at);
        }
        System.err.println(level + " " + name + " - " + sb);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
