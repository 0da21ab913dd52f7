/*
 * Drives the stub server end to end: each test feeds a console script to Server.run and checks
 * that the given fragments appear in the output in order. A "stop" line ends one run, and the loop
 * starts another on the same temporary folder. Scripts can therefore test restarts and files
 * written between runs.
 */
package dev.melronia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Console lines ("/x": "console aegis x"; "@file text" writes a data file), then output parts in order. */
class AegisPluginTest {
    @TempDir Path dir;

    private String has(String lines, String... parts) throws Exception {
        Iterator<String> input = lines.lines().iterator();
        var out = new ByteArrayOutputStream();
        var console = new BufferedReader(Reader.nullReader()) {
            @Override public String readLine() throws IOException {
                // A leading slash becomes "console aegis ", so "/kick Al" runs aegis kick Al as
                // the console.
                String line = input.hasNext() ? input.next().replaceFirst("^/", "console aegis ") : null;
                if (line == null || !line.startsWith("@")) return line;
                // After writing the file, the recursion hands the server the next real line.
                Files.writeString(dir.resolve(line.substring(1, line.indexOf(' '))), line.substring(line.indexOf(' ') + 1));
                return readLine();
            }
        };
        do org.bukkit.Server.run(console, new PrintStream(out, true, "UTF-8"), dir.toFile()); while (input.hasNext());
        int from = 0;
        // Each part must start after the start of the previous match. For output "ab" with parts a
        // and b, a is found at 0, the search resumes at 1 and finds b.
        for (String part : parts) assertTrue((from = out.toString("UTF-8").indexOf(part, from) + 1) > 0, part + " not next in\n" + out);
        return out.toString("UTF-8");
    }

    @Test void startHelpTabAndRefusal() throws Exception {
        // The prefix file is written during the first run and takes effect only after the stop
        // restarts the server.
        has("@presentation.yml prefix: 'Mine '\nstop\n/\njoin Al 192.0.2.1\nAl aegis help\ntab Al aegis \ntab console aegis al\n/kick Al\ntick 12000",
                "R16-VPNGUARD1", "Commands: help,", "[Al] Mine No permission", "[tab] \n[tab] alerts\n", "Removed by", "Made by", "Disabling");
    }

    @Test void profilesStaffActionsHistoryAndExport() throws Exception {
        has("join Cy 192.0.2.3\n/player Cy\n/warn Cy =1+\"x\"\n/kick Cy bye\n/history Cy\n/export\n/player Cy\n/clearhistory Cy\n/history Cy\n/baninfo x",
                "Offences=0", "Ping=0ms Mode=SURVIVAL Eligible=true", "Position=0.50, 64.00, 0.50", "Warning: =1+\"x\"", "[kick Cy]",
                "kick bye", "warn =1", "Online=false", "No confirmed", "Unknown player");
        // The exported warn reason must have its quote marks doubled and a single quote before the
        // =.
        assertTrue(Files.readString(Files.list(dir.resolve("exports")).findFirst().get()).endsWith("\"Cy\",\"warn\",\"'=1+\"\"x\"\"\"\n"));
    }

    @Test void detectionsAlertsPauseExemptionAndSanctions() throws Exception {
        // The three flags raised during the pause must produce no alert for check a.
        assertFalse(has("join Di 192.0.2.4\njoin Ed 192.0.2.5\nop Ed\nEd aegis alerts on\n/alerts\n/pause\nflag Di a\nflag Di a\nflag Di a\n/health\n/resume\n/exempt Di 60\n/exemptions\n/player Di\nflag Di b\nflag Di b\nflag Di b\n/exempt Di x\n/exempt Di off\n/pause 0\n/stats\nflag Di c\nflag Di c\nflag Di c\n/player Di\njoin Di 192.0.2.4\nflag Di c\njoin Di 192.0.2.4\nflag Di c\njoin Di 192.0.2.4",
                "alerts on.", "Console already",
                "TPS=unknown Online=2 ", "sanctionsPaused=true", "cleared", "exemptions: 1", "Eligible=false", "[console] MelroNia » Di confirmed b",
                "[Ed] MelroNia » Di confirmed b", "1 and 86400.", "removed", "1 and 3600.", "events=6/512; active UUID bans=0", "Online=false", "Removed",
                "You are banned", "You are banned").contains("confirmed a"));
    }

    @Test void bansEscalateAndSurviveRestart() throws Exception {
        // With escalation [3600, 0], the first ban refuses the rejoin and survives a restart. The
        // next two bans expire at once, so the profile shows Banned=false with Offences 2 and 3.
        has("@config.yml {kick-after: 3, ban-after: 5, ban-escalation: [3600, 0]}\nstop\njoin Gu 192.0.2.7\n/ban Gu grief\njoin Gu 192.0.2.7\nstop\n/listbans\n/listbans 2\n/unban Gu\n/ban Gu\n/ban Gu\n/reset Gu\n/unban",
                "You are banned", "grief",
                "You are banned", "bans: 1; page 1", "No active", "Offences=1", "false Offences=2", "false Offences=3", "Offences=0", "Usage");
    }

    @Test void vpnScreeningAndReload() throws Exception {
        // The allowed Eve skips the look-up, so three answers are cached before clearcache. The
        // last config points the look-up at port 1, so Jo's join logs a failure.
        has("join Eve 203.0.113.7\n/vpn allow Eve\njoin Eve 203.0.113.7\n/player Eve\n/vpn check 198.51.100.1\n/vpn check 192.0.2.9\n/vpn check\n/vpn clearcache\n/vpn off\nstop\njoin Ivy 203.0.113.9\n/vpn status\n@anti-vpn.yml [\nstop\n/vpn\n/reload\n@anti-vpn.yml {api-url: 'http://127.0.0.1:1/{ip}', allowed: [], enabled: true}\n/reload\njoin Jo 203.0.113.9",
                "[kick Eve] VPN", "allow Eve: saved", "Online=true", "is a VPN", "is not", "Usage", "Dropped 3", "off; cached answers=0", "unavailable;", "is unavailable",
                "Broken anti-vpn.yml", "reloaded", "look-up failed for 203.0.113.9");
    }
}
