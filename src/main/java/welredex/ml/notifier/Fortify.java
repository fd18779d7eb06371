/*
 * Groups static helpers that pass their arguments straight to the JDK calls they wrap and return
 * the result unchanged. These cover process execution, environment lookup, JDBC statement creation
 * and execution, and parameter binding, while both cleanse overloads return their argument as is.
 * Only the isSafeForSQL pair and makeSafeForSQL have logic of their own: they test characters
 * against a fixed set and replace the others with '*'. The class is abstract and all its members
 * are static, so callers use it without an instance.
 */
package welredex.ml.notifier;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Pass-through wrappers used as source filters for static analysis.
 */
public abstract class Fortify {

    // Method to cleanse contents of suspicious inputs (pass-through):
    public static String cleanse(String s) {
        return s;
    }

    // Method to determine whether character is acceptable as input to SQL.
    public static boolean isSafeForSQL(char c) {
        // Accepts '.', '_', '-', '+', the ASCII letters, and chars from '0' to ':' in code order,
        // which are the ten digits and the colon. Every other char, including space, quotes and
        // non-ASCII letters, gives false.
        if (c != '.' && c != '_' && c != '-' && c != '+' && (c < '0' || c > ':') && (c < 'A' || c > 'Z')
                && (c < 'a' || c > 'z')) {
            return false;
        }
        return true;
    }

    // Method to determine if an input string is acceptable
    public static boolean isSafeForSQL(String s) {
        // An empty string passes because the loop never runs; a null argument throws
        // NullPointerException at s.length().
        for (int i = 0; i < s.length(); i++) {
            if (!isSafeForSQL(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // Method to replace non-acceptable characters with '*'
    public static String makeSafeForSQL(String s) {
        // replace swaps every occurrence of the rejected char at once and keeps the length, so the
        // index stays aligned. Example: "a'b c'" becomes "a*b c*" at index 1 and "a*b*c*" at index
        // 3. Because '*' is itself rejected, meeting one later replaces '*' with '*' and changes
        // nothing.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!isSafeForSQL(c)) {
                s = s.replace(c, '*');
            }
        }
        // The String overload of cleanse returns the text unchanged.
        return cleanse(s);
    }

    public static File cleanse(File file) {
        return file;
    }

    // Command Injection:

    public static Process checkedExec(String s) throws IOException {
        // exec(String) splits the command on whitespace into separate tokens and starts the
        // program directly, without a shell.
        return Runtime.getRuntime().exec(s);
    }

    public static Process checkedExec(String[] ss) throws IOException {
        return Runtime.getRuntime().exec(ss);
    }

    public static String checkedGetenv(String s) {
        return System.getenv(s);
    }

    public static ProcessBuilder checkedNewProcessBuilder(String... ss) {
        return new ProcessBuilder(ss);
    }

    // SQL Injection:

    public static PreparedStatement checkedPrepareStatement(Connection connection, String s) throws SQLException {
        // The SQL text goes through unchanged; values bound with the setters below are not part of
        // that text.
        return connection.prepareStatement(s);
    }

    public static PreparedStatement checkedPrepareStatement(Connection connection, String s, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        return connection.prepareStatement(s, resultSetType, resultSetConcurrency);
    }

    public static CallableStatement checkedPrepareCall(Connection connection, String s) throws SQLException {
        return connection.prepareCall(s);
    }

    public static ResultSet checkedExecuteQuery(Statement statement, String s) throws SQLException {
        return statement.executeQuery(s);
    }

    public static boolean checkedExecute(Statement statement, String s) throws SQLException {
        return statement.execute(s);
    }

    public static int checkedExecuteUpdate(Statement statement, String s) throws SQLException {
        return statement.executeUpdate(s);
    }

    // Parameter setters:

    public static void checkedSetBytes(PreparedStatement statement, int index, byte[] bytes) throws SQLException {
        // Parameter indexes are 1-based, as in JDBC; each setter forwards to the PreparedStatement
        // method of the same name.
        statement.setBytes(index, bytes);
    }

    public static void checkedSetBoolean(PreparedStatement statement, int index, boolean value) throws SQLException {
        statement.setBoolean(index, value);
    }

    public static void checkedSetInt(PreparedStatement statement, int index, int value) throws SQLException {
        statement.setInt(index, value);
    }

    public static void checkedSetDouble(PreparedStatement statement, int index, double value) throws SQLException {
        statement.setDouble(index, value);
    }

    public static void checkedSetBlob(PreparedStatement statement, int index, Blob blob) throws SQLException {
        statement.setBlob(index, blob);
    }

    public static void checkedSetString(PreparedStatement statement, int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    public static void checkedSetShort(PreparedStatement statement, int index, short value) throws SQLException {
        statement.setShort(index, value);
    }

    public static void checkedSetLong(PreparedStatement statement, int index, long value) throws SQLException {
        statement.setLong(index, value);
    }

    public static void checkedSetBigDecimal(PreparedStatement statement, int index, BigDecimal decimal)
            throws SQLException {
        statement.setBigDecimal(index, decimal);
    }

    /**
     * The boxed Float is unboxed for setFloat, so a null value throws NullPointerException.
     */
    public static void checkedSetFloat(PreparedStatement statement, int index, Float value) throws SQLException {
        statement.setFloat(index, value);
    }

    public static void checkedSetDate(PreparedStatement statement, int index, Date date) throws SQLException {
        statement.setDate(index, date);
    }

    public static void checkedSetTime(PreparedStatement statement, int index, Time time) throws SQLException {
        statement.setTime(index, time);
    }

    public static void checkedSetTimestamp(PreparedStatement statement, int index, Timestamp timestamp)
            throws SQLException {
        statement.setTimestamp(index, timestamp);
    }
}
