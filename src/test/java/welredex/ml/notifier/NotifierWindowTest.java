/*
 * Drives the Swing window that a notifier opens when gui is left on, checking its controls against
 * poll counts and displayed times. The notifiers win and other poll hourly with an empty request
 * cursor, and each begin_poll adds a row to t_poll, so the row count per name counts polls. The
 * test clicks Poll now and moves the slider, then stops win with its button and other by closing
 * its window. Later pollNow calls must add no polls.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * Each notifier's window: Poll now, the poll interval and its slider, the
 * next poll time, and Stop; closing the window stops the notifier too.
 */
class NotifierWindowTest
{
    /**
     * Windows appear asynchronously after start, so this checks Frame.getFrames every 100 ms for
     * up to 10 seconds and fails if no showing frame carries the title.
     */
    static JFrame frame(String title) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f.getTitle().equals(title) && f.isShowing()) {
                    return (JFrame)f;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Depth-first search of the component tree; results come in container order, which the
     * index-based lookups below rely on.
     */
    static <T> List<T> find(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container)child, type));
            }
        }
        return found;
    }

    static String polls(String notifier) throws Exception
    {
        // Counts polls by fetching rows; the name is pasted into the SQL, so it must hold no
        // quote.
        return String.valueOf(Host.query("select * from t_poll where notifier = '" + notifier + "'").size());
    }

    @Test
    void windowControlsTheNotifier() throws Exception
    {
        Host.resetSystemTables();
        Host.sql("drop table if exists t_poll", "create table t_poll (notifier varchar(20))");
        // With where false the cursor is empty, so polls send nothing. The hourly interval means
        // only the start poll and Poll now happen during the test.
        String notifier = "poll_every = 1h\nrequest_cursor = select 'g', 's', 'c', 'a' where false\n";
        Host.start("verbosity = 1\n"
            + "begin notifier(win)\nbegin_poll = insert into t_poll values ('win')\n" + notifier + "end\n"
            + "begin notifier(other)\nbegin_poll = insert into t_poll values ('other')\n" + notifier + "end\n", 2);
        JFrame win = frame("Notifier(win)");
        List<AbstractButton> buttons = find(win.getContentPane(), AbstractButton.class);
        List<JLabel> labels = find(win.getContentPane(), JLabel.class);
        JSlider slider = find(win.getContentPane(), JSlider.class).get(0);
        assertEquals("Poll now", buttons.get(0).getText());
        assertEquals("Stop", buttons.get(1).getText());
        assertEquals("Poll interval: 1 hour", labels.get(0).getText());
        // The poll made at start gives the first row.
        Host.awaitRows("select count(*) from t_poll where notifier = 'win'", "1");
        String nextPoll = labels.get(1).getText();
        assertEquals("Next poll", nextPoll.substring(0, nextPoll.indexOf(':')));

        // a second later, so that the next poll time shown changes
        Thread.sleep(1100);
        // Clicks on the event thread, as Swing requires; the poll raises the count to 2 and moves
        // the shown next poll time.
        SwingUtilities.invokeAndWait(buttons.get(0)::doClick);
        Host.awaitRows("select count(*) from t_poll where notifier = 'win'", "2");
        Host.await(() -> !labels.get(1).getText().equals(nextPoll), "next poll time updated");
        // LocalTime.parse accepts only ISO times, so this also checks the label's format.
        LocalTime due = LocalTime.parse(labels.get(1).getText().substring("Next poll: ".length()));

        // The slider is in seconds: 7200 shows as 2 hours. Going from 3600 to 7200 moves the next
        // poll one hour later, so it is counted from the last poll.
        SwingUtilities.invokeAndWait(() -> slider.setValue(7200));
        assertEquals("Poll interval: 2 hours", labels.get(0).getText());
        assertEquals(due.plusHours(1), LocalTime.parse(labels.get(1).getText().substring("Next poll: ".length())));

        SwingUtilities.invokeAndWait(buttons.get(1)::doClick);
        // Stop disposes the window, and the pollNow after it must add no row for win.
        assertFalse(win.isDisplayable());
        Manager.pollNow("win");

        JFrame other = frame("Notifier(other)");
        // Closing other stops it the same way. The 2.5 second sleep leaves time for any stray
        // poll, so the counts must stay at 2 and 1.
        SwingUtilities.invokeAndWait(() -> other.dispatchEvent(new WindowEvent(other, WindowEvent.WINDOW_CLOSING)));
        Manager.pollNow("other");
        Thread.sleep(2500);
        assertEquals("2 1", polls("win") + " " + polls("other"));
        Host.stop();
    }
}
