package org.systinet.getopt.manager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Small replacement for the maker's getopt manager, which no registry serves. Written from its callers: options are
 * registered with a handler method name and {@link #process()} calls the handler object's methods by reflection.
 * <p/>
 * An option is written -name or --name; its value follows as the next argument or as name=value. Argument modes: 0 no
 * value, 1 an optional value given only as name=value, 2 a required value.
 */
public class GetoptManager {

    /** An argument names no registered option. */
    public static final int ERR_UNKNOWN_OPTION = 1;
    /** An option that needs a value is the last argument. */
    public static final int ERR_MISSING_VALUE = 2;
    /** An option that takes no value was given one. */
    public static final int ERR_UNEXPECTED_VALUE = 3;
    /** An argument is no option. */
    public static final int ERR_NOT_AN_OPTION = 4;

    private final String[] args;
    private final Object handler;
    private final String errorHandlerMethod;
    private final Map<String, Object[]> options = new HashMap<>();

    public GetoptManager(String programName, String[] args, Object handler, String errorHandlerMethod) {
        this.args = args;
        this.handler = handler;
        this.errorHandlerMethod = errorHandlerMethod;
    }

    public void addOption(String longName, int argMode, String method) {
        options.put(longName, new Object[]{argMode, method});
    }

    public void addOption(char shortName, int argMode, String method) {
        addOption(String.valueOf(shortName), argMode, method);
    }

    /**
     * Calls the handler of each option in turn with its value (null when none). Stops when a handler returns
     * Boolean.FALSE or the error handler returns false.
     */
    public void process() throws ReflectiveOperationException {
        for (int i = 0; i < args.length; i++) {
            int position = i;
            String name = args[i];
            if (name.length() < 2 || name.charAt(0) != '-') {
                if (!error(ERR_NOT_AN_OPTION, position)) {
                    return;
                }
                continue;
            }
            name = name.substring(name.startsWith("--") ? 2 : 1);
            String value = null;
            int eq = name.indexOf('=');
            if (eq >= 0) {
                value = name.substring(eq + 1);
                name = name.substring(0, eq);
            }
            Object[] option = options.get(name);
            int code = 0;
            if (option == null) {
                code = ERR_UNKNOWN_OPTION;
            } else if ((Integer) option[0] == 0 && value != null) {
                code = ERR_UNEXPECTED_VALUE;
            } else if ((Integer) option[0] == 2 && value == null) {
                if (i + 1 < args.length) {
                    value = args[++i];
                } else {
                    code = ERR_MISSING_VALUE;
                }
            }
            if (code != 0) {
                if (!error(code, position)) {
                    return;
                }
                continue;
            }
            Method method = handler.getClass().getMethod((String) option[1], String.class);
            if (Boolean.FALSE.equals(method.invoke(handler, value))) {
                return;
            }
        }
    }

    private boolean error(int code, int position) throws ReflectiveOperationException {
        Method method = handler.getClass().getMethod(errorHandlerMethod, int.class, int.class);
        return !Boolean.FALSE.equals(method.invoke(handler, code, position));
    }
}
