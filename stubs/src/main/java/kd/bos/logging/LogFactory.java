// Stand-in for the host's log factory: loggers that print to the console ("{}" placeholders filled in).
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new ConsoleLog(name);
    }

    private static final class ConsoleLog implements Log {
        private static final boolean QUIET = Boolean.getBoolean("hrbm.log.quiet");
        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        private void print(String level, String format, Object... args) {
            if (QUIET && !"ERROR".equals(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int from = 0;
            String text = String.valueOf(format);
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.out.println("[" + level + "] " + name + " - " + sb);
            if (args != null && args.length > argIndex && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace(System.out);
            }
        }

        @Override
        public void info(String msg) {
            print("INFO", msg);
        }

        @Override
        public void info(String format, Object... args) {
            print("INFO", format, args);
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg);
        }

        @Override
        public void warn(String format, Object... args) {
            print("WARN", format, args);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String format, Object... args) {
            print("ERROR", format, args);
        }

        /**
         * Debug output is always dropped in this stub, whatever the settings, while the host's
         * logger writes debug messages when that level is enabled.
         */
        @Override
        public void debug(String msg) {
        }

        @Override
        public void debug(String format, Object... args) {
        }
    }
}
