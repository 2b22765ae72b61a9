package nl.zendatix.corpusstructure;

import java.util.regex.Pattern;

/**
 * Node ids ("MPI" + number + "#") and PIDs ("hdl:" prefix "/" suffix).
 */
public class NodeIdUtils {

    private static final Pattern NODEID = Pattern.compile("MPI\\d+#");

    private static final Pattern PID_LEAD = Pattern.compile("^(?i)(hdl:|https?://[^/]+/)");

    public static String TONODEID(int n) {
        return "MPI" + n + "#";
    }

    /** the number of a node id, -1 if the string is no node id */
    public static int TOINT(String nodeId) {
        if (!isNodeId(nodeId)) {
            return -1;
        }
        return Integer.parseInt(nodeId.substring(3, nodeId.length() - 1));
    }

    public static boolean isNodeId(String s) {
        return s != null && NODEID.matcher(s).matches();
    }

    /** prefix/suffix form of a PID: without blanks, "hdl:" or a handle proxy URL in front */
    public static String standardizePID(String pid) {
        if (pid == null) {
            return null;
        }
        return PID_LEAD.matcher(pid.trim()).replaceFirst("").trim();
    }

    public static boolean arePIDsEqual(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return standardizePID(a).equalsIgnoreCase(standardizePID(b));
    }

    public static boolean doesPIDPrefixMatch(String pid, String prefix) {
        if (pid == null || prefix == null) {
            return false;
        }
        String start = prefix + "/";
        return standardizePID(pid).regionMatches(true, 0, start, 0, start.length());
    }

    /** node id of one of our handles, null if the handle is not ours */
    public static String handleToNodeId(String handle, String handlePrefix) {
        if (!doesPIDPrefixMatch(handle, handlePrefix)) {
            return null;
        }
        String suffix = standardizePID(handle).substring(handlePrefix.length() + 1);
        return suffix.matches("\\d+") ? TONODEID(Integer.parseInt(suffix)) : null;
    }
}
