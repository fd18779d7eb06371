/*
 * Unit checks of the static helpers behind configuration parsing, request sending and light polls;
 * no server or database is started. Each test feeds fixed inputs and compares exact strings,
 * counts or bytes.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on: times, yes/no values, parameter counting,
 * base-36 attributes, SQL-safe text and light-poll answers.
 */
class RulesTest
{
    @Test
    void timesAreParsedInDaysHoursMinutesAndSeconds() throws Exception
    {
        // A bare number takes the given unit in seconds: 90 alone is 90, and with 60 it is 5400.
        // Units ignore case and may be glued or spaced, an empty string is 0, and a smaller unit
        // before a larger one, as in 10s 1h, is refused.
        assertEquals(90, Manager.parseTimeToSecond("90"));
        assertEquals(5400, Manager.parseTimeToSecond("90", 60));
        assertEquals(93600, Manager.parseTimeToSecond("1d 2h"));
        assertEquals(5410, Manager.parseTimeToSecond("1H30m10s"));
        assertEquals(300, Manager.parseTimeToSecond(" 5 mins "));
        assertEquals(0, Manager.parseTimeToSecond(""));
        Exception e = assertThrows(Exception.class, () -> Manager.parseTimeToSecond("10s 1h"));
        assertEquals("Bad time amount \"10s 1h\"", e.getMessage());
    }

    @Test
    void timesArePrintedWithTheirUnits()
    {
        // Units with a zero amount are left out: 3725 is 1 hour, 2 mins and 5 secs. An amount of 1
        // takes the singular, and 0 gives an empty string.
        assertEquals("1 hour 2 mins 5 secs", Manager.secondToTimeString(3725));
        assertEquals("2 hours", Manager.secondToTimeString(7200));
        assertEquals("1 min 1 sec", Manager.secondToTimeString(61));
        assertEquals("", Manager.secondToTimeString(0));
    }

    @Test
    void yesNoValues() throws Exception
    {
        for (String yes : new String[] { "y", "YES", "1", "t", "True", "on" }) {
            assertTrue(Manager.yesNoOrThrow("n", "gui", yes), yes);
        }
        for (String no : new String[] { "n", "No", "0", "f", "FALSE", "off" }) {
            assertFalse(Manager.yesNoOrThrow("n", "gui", no), no);
        }
        Exception e = assertThrows(Exception.class, () -> Manager.yesNoOrThrow("n", "gui", "maybe"));
        assertEquals("Property \"gui\" of \"n\" must be yes or no", e.getMessage());
    }

    @Test
    void parametersInQuotesAreNotCounted()
    {
        // Question marks inside either kind of quote are not placeholders. The first string has
        // three outside quotes. In the second, a double quote inside single quotes opens nothing,
        // so only a = ? counts.
        assertEquals(3, Notifier.countParameters("{? = call f(?, '?', \"?\", ?)}"));
        assertEquals(1, Notifier.countParameters("select '\"?' from t where a = ? and b = \"'?\""));
    }

    @Test
    void alphaNumericWriterPadsBase36()
    {
        // Fixed-width base 36, digits then A to Z: 0x180|5 is 389 = 10*36 + 29, giving 0 A T.
        // 36*36-1 = 1295 is the largest two-digit value, ZZ.
        assertEquals("000", AlphaNumericWriter.toString(3, 0));
        assertEquals("00000Z", AlphaNumericWriter.toString(6, 35));
        assertEquals("0AT", AlphaNumericWriter.toString(3, 0x180 | 5));
        assertEquals("ZZ", AlphaNumericWriter.toString(2, 36 * 36 - 1));
    }

    @Test
    void unsafeCharactersAreReplaced()
    {
        // Space, semicolon and quote become *, while dot, underscore, hyphen, plus, colon and
        // digits are kept.
        assertEquals("a*b*c*d", Fortify.makeSafeForSQL("a b;c'd"));
        assertEquals("x.y_z-1+2:3", Fortify.makeSafeForSQL("x.y_z-1+2:3"));
        assertFalse(Fortify.isSafeForSQL("it's"));
    }

    @Test
    void attributesCarryFlagsNotifierRequestAndProtocol() throws Exception
    {
        Notification n = new Notification(new Notifier(), 40, new UdpGateway(), "s", "c", "a", 0, 0, 0);
        // Send data is the subject in brackets, then the content, then the attribute characters.
        assertEquals("[s]c0000000142", n.getSendData());
        n._isTrackingAction = true;
        n._isTrackingDelivery = true;
        // The argument picks the form: 2 gives the full attribute string, which the tracking flags
        // change, 1 a single character, 0 nothing.
        assertEquals("0AO0000142", n.getAttributes(2));
        assertEquals("1", n.getAttributes(1));
        assertEquals("", n.getAttributes(0));
    }

    @Test
    void lightPollAnswersPackSubjectAndContent() throws Exception
    {
        // A null subject or content is packed as empty, as the two arrays show.
        assertArrayEquals(new byte[] { 0, 3, 0, 'a', 'b', 0, 0, 0 }, new LPNote("ab", null).makeResponse("UTF-8"));
        assertArrayEquals(new byte[] { 0, 0, 0, 2, 0, 'c', 0 }, new LPNote(null, "c").makeResponse("UTF-8"));
    }
}
