/*
 * Each bad configuration is written to a file and handed to a fresh server process. A case passes
 * when the process exits nonzero and its output carries the expected message: a malformed key, an
 * unknown alias, a key without enable, or a bad yes/no or time value.
 */
package welredex.ml.notifier;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

/**
 * Setups that stop the start with their message, each started by the host
 * stand-in's start command in a process of its own.
 */
class SetupErrorsTest
{
    @BeforeAll
    static void emptyServerSettings() throws Exception
    {
        // Empty system tables leave ml_property with no settings that could change which error
        // comes first.
        Host.resetSystemTables();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "timeout=10s | Property \"timeout\" is not of the form alias(name).key",
        "nosuch(x).enable=yes | Unknown class alias \"nosuch\"",
        "udp(gw).listener_port=5001 | \"gw\" has no enable property",
        "udp(gw).enable=maybe | Property \"enable\" of \"gw\" must be yes or no",
        "begin notifier(n)\\ngui=perhaps\\nrequest_cursor=select 1\\nend | Property \"gui\" of \"n\" must be yes or no",
        "begin notifier(n)\\npoll_every=soon\\nrequest_cursor=select 1\\nend | Bad time amount \"soon\"",
    })
    void badSettingStopsTheStart(String config, String message) throws Exception
    {
        // The CSV values write newlines as \n, which are turned into real ones before the file is
        // written; a free port keeps each process from clashing with another server.
        try (Host.Child host = new Host.Child("welredex.ml.script.MLServerContext",
                List.of("-Dml.connect=" + Host.CONNECT, "-Dml.port=" + Host.freePort()),
                Host.writeConfig(config.replace("\\n", "\n")))) {
            assertNotEquals(0, host.waitFor(), host.output());
            assertTrue(host.output().contains(message), host.output());
        }
    }
}
