/*
 * Drives the combat plug-in with scripted console lines and checks, in order, every line each step
 * prints. Every test starts on a newly enabled server in its own temporary folder, with alice, bob
 * and carol joined in one world. fight() has alice ask bob and bob accept, and knockout() adds a
 * 25-damage hit checked against KNOCKOUT, so tests build state by calling these in sequence. Time
 * moves only through wait lines, so timeouts and revives are checked by ticking to just before
 * their deadline and then onto it.
 */
package bellaza.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test plays console lines on the stand-in server, which loads the plug-in from plugin.yml. */
class CombatTest {

    static final String CALLED_OFF = "The combat request was called off.";
    static final String NOT_TAKEN = "The combat request was not taken.";
    /**
     * Output of the knockout hit: both players learn the winner, only alice gets the Revive and
     * Kill buttons, and the hit is cancelled, so no health line follows.
     */
    static final List<String> KNOCKOUT = List.of("[alice] You knocked out your opponent!", "[alice] alice won the fight!",
            "[bob] You were knocked out!", "[bob] alice won the fight!", "[alice] Revive {/combat revive} Kill {/combat kill}", "hit cancelled");
    /**
     * Only the attacker is warned when hitting a player who is not their opponent, and the damage
     * is cancelled.
     */
    static final List<String> ALICE_GUARDED = List.of("[alice] You cannot fight this player.", "hit cancelled");
    static final List<String> DRAWN_APART = List.of("[alice] You are too far apart: the fight ends in a draw.",
            "[bob] You are too far apart: the fight ends in a draw.");
    static final List<String> REVIVED = List.of("[bob] You were revived.", "[bob] The fight is over.", "[alice] You revived your opponent.");

    @TempDir
    File dir;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(dir);
        server.enable();
        // Bob stands 3 blocks from alice, and carol stands 3 from alice and about 4.24 from bob.
        run("join alice world 0 64 0", "join bob world 3 64 0", "join carol world 0 64 3");
    }

    /**
     * Each server.run call returns only what its own line printed; this joins those lists in
     * order.
     */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<String>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    void fight() {
        run("alice /combat start bob", "bob /combat accept");
    }

    void knockout() {
        fight();
        // Bob starts the fight at 20 health, so 25 damage knocks him out and alice wins.
        assertEquals(KNOCKOUT, run("hit alice bob 25"));
    }

    @Test
    void enableWritesSettingsIntoDataFolder() {
        assertTrue(new File(dir, "plugins/Combat/config.yml").isFile());
        assertTrue(new File(dir, "plugins/Combat/messages.yml").isFile());
    }

    @Test
    void helpForPlayerAndRefusalForConsole() {
        assertEquals(List.of("[alice] /combat start <player> - ask a nearby player to fight", "[alice] /combat accept - accept a fight request",
                "[alice] /combat deny - deny a fight request", "[alice] /combat quit - ask to end your fight as a draw"), run("alice /combat"));
        assertEquals(List.of("[console] Please run command as player!"), run("/combat start bob"));
    }

    @Test
    void startSendsRequestAndButtons() {
        assertEquals(List.of("[alice] You asked bob to fight.", "[bob] alice wants to fight you!",
                "[bob] Click a button or type /combat accept or /combat deny.", "[bob] Accept {/combat accept} Deny {/combat deny}"),
                run("alice /combat start bob"));
    }

    @Test
    void startRefusals() {
        // Dave is in another world and erin is 10.5 blocks away, so 10.5 is already out of reach
        // while bob's 3 is not.
        run("join dave nether 0 64 0", "join erin world 10.5 64 0");
        String invalid = "[alice] Invalid use. Type /combat for help.";
        assertEquals(List.of(invalid, invalid, invalid), run("alice /combat start", "alice /combat start alice", "alice /combat fight bob"));
        assertEquals(List.of("[alice] That player is not online."), run("alice /combat start zed"));
        // A target in another world counts as too far instead of failing.
        assertEquals(List.of("[alice] That player is too far away.", "[alice] That player is too far away."),
                run("alice /combat start dave", "alice /combat start erin"));
        run("alice /combat start bob");
        // Bob is the target of alice's pending request, so carol is refused even though she has
        // none herself.
        assertEquals(List.of("[carol] One of you already has a pending request."), run("carol /combat start bob"));
        run("bob /combat accept");
        assertEquals(List.of("[carol] One of you is already in a fight."), run("carol /combat start alice"));
    }

    @Test
    void requestTimesOutAfter600Ticks() {
        run("alice /combat start bob");
        // Ticks 599 and 600 pin the timeout to exactly 600 ticks after the request.
        assertEquals(List.of(), run("wait 599"));
        assertEquals(List.of("[alice] " + CALLED_OFF, "[bob] " + NOT_TAKEN), run("wait 1"));
        assertEquals(List.of(), run("bob /combat accept"));
    }

    @Test
    void acceptStartsFightAndCancelsTimeout() {
        run("alice /combat start bob");
        assertEquals(List.of("[bob] The fight begins!", "[alice] The fight begins!"), run("bob /combat accept"));
        // No called-off message after 600 ticks shows that accepting cancelled the timeout; each
        // 5-point hit between the opponents lands, 20 - 5 = 15.
        assertEquals(List.of("bob health 15.0", "alice health 15.0"), run("wait 600", "hit alice bob 5", "hit bob alice 5"));
    }

    @Test
    void denyDropsRequestAndCancelsTimeout() {
        run("alice /combat start bob");
        assertEquals(List.of("[bob] " + NOT_TAKEN, "[alice] " + CALLED_OFF), run("bob /combat deny"));
        // The silent 600-tick wait shows that denying cancelled the timeout.
        assertEquals(List.of(), run("wait 600", "bob /combat accept"));
    }

    @Test
    void quitByBothIsDraw() {
        assertEquals(List.of("[carol] You are not in a fight."), run("carol /combat quit"));
        fight();
        assertEquals(List.of("[alice] You asked to end the fight as a draw.", "[bob] Your opponent wants to end the fight as a draw.",
                "[bob] Click Accept or type /combat quit to agree.", "[bob] Accept {/combat quit}"), run("alice /combat quit"));
        assertEquals(List.of("[alice] You have already asked to quit."), run("alice /combat quit"));
        assertEquals(List.of("[bob] The fight ends in a draw.", "[alice] The fight ends in a draw."), run("bob /combat quit"));
        // After the draw the two are no longer opponents, so hits between them are blocked again.
        assertEquals(ALICE_GUARDED, run("hit alice bob 5"));
        knockout();
        run("bob /combat quit");
        assertEquals(List.of("[alice] The fight ends in a draw.", "[bob] The fight ends in a draw."), run("alice /combat quit"));
        assertEquals(List.of(), run("move bob 4 64 0", "wait 100"));
        knockout();
        // The first knockout is now 100 + 3550 = 3650 ticks old, past its 3600-tick revive, yet
        // nothing prints, so the draw cancelled that timer; the new knockout is only 3550 ticks
        // old.
        assertEquals(List.of(), run("wait 3550"));
    }

    @Test
    void pvpGuardLetsOnlyOpponentsHit() {
        assertEquals(ALICE_GUARDED, run("hit alice bob 5"));
        fight();
        assertEquals(List.of("[carol] You cannot fight this player.", "hit cancelled", "[alice] You cannot fight this player.", "hit cancelled",
                "[carol] You cannot fight this player.", "hit cancelled"), run("hit carol alice 5", "hit alice carol 5", "hit carol bob 5"));
        assertEquals(List.of("alice health 15.0"), run("hit bob alice 5"));
    }

    @Test
    void pvpGuardSilentWhenPromptOff() throws Exception {
        Files.writeString(new File(dir, "plugins/Combat/config.yml").toPath(), "display-anti-pvp-prompt: false\n");
        // start builds a second server on the same folder, and its plug-in follows the edited
        // file, as the silent cancels below show.
        start();
        fight();
        assertEquals(List.of("hit cancelled", "hit cancelled"), run("hit carol alice 5", "hit alice carol 5"));
    }

    @Test
    void knockoutInsteadOfDeath() {
        fight();
        assertEquals(List.of("alice health 15.0", "bob health 2.0"), run("hit bob alice 5", "hit alice bob 18"));
        // A 1-point hit on bob at 2 health already counts as the knockout, though 1 health would
        // be left.
        assertEquals(KNOCKOUT, run("hit alice bob 1"));
        assertEquals(20.0, server.getPlayer("alice").getHealth());
        assertEquals(20.0, server.getPlayer("bob").getHealth());
        // The knocked-out loser cannot move while the winner can, and neither may hit the other.
        assertEquals(List.of("move cancelled", "[alice] You cannot fight this player.", "hit cancelled", "[bob] You cannot fight this player.", "hit cancelled"),
                run("move bob 4 64 0", "move alice 1 64 0", "hit alice bob 1", "hit bob alice 1"));
    }

    @Test
    void winnerKillsLoser() {
        knockout();
        // Only the winner may finish the loser; the loser's kill and revive and an outsider's kill
        // print nothing.
        assertEquals(List.of(), run("bob /combat kill", "bob /combat revive", "carol /combat kill"));
        assertEquals(List.of("[bob] You were finished off.", "[bob] The fight is over.", "[alice] You finished off your opponent."), run("alice /combat kill"));
        assertEquals(ALICE_GUARDED, run("move bob 4 64 0", "hit alice bob 1"));
    }

    @Test
    void winnerRevivesAutomaticallyAfter3600Ticks() {
        knockout();
        assertEquals(List.of(), run("wait 3599"));
        // The automatic revive fires exactly 3600 ticks after the knockout.
        assertEquals(REVIVED, run("wait 1"));
    }

    @Test
    void earlierFightsAutoReviveDoesNotEndNextFight() {
        knockout();
        run("alice /combat revive", "wait 100");
        knockout();
        // Here 100 + 3500 = 3600 ticks have passed since the first knockout and nothing prints, so
        // the manual revive cancelled its timer.
        assertEquals(List.of(), run("wait 3500"));
        assertEquals(REVIVED, run("wait 100"));
    }

    @Test
    void distanceDrawAtAutoQuitDistance() {
        fight();
        // At 49 blocks the fight survives 80 ticks; at 50 it becomes a draw.
        assertEquals(List.of(), run("move bob 49 64 0", "wait 80"));
        assertEquals(DRAWN_APART, run("move bob 50 64 0", "wait 80"));
        assertEquals(ALICE_GUARDED, run("hit alice bob 5"));
        run("move bob 3 64 0");
        fight();
        assertEquals(DRAWN_APART, run("move bob nether 3 64 0", "wait 80"));
        run("move bob world 3 64 0");
        knockout();
        assertEquals(DRAWN_APART, run("move alice 60 64 0", "wait 80"));
        assertEquals(List.of(), run("move bob 5 64 0", "move alice 0 64 0"));
        knockout();
        // The earlier knockout is 80 + 3599 ticks old, past its 3600, and nothing prints, so the
        // draw cancelled its revive.
        assertEquals(List.of(), run("wait 3599"));
    }

    @Test
    void disallowedCommandsBlockedForFighters() {
        fight();
        String blocked = "[alice] You cannot use that command during a fight.";
        // The block catches a plug-in prefix and upper case, as /Plugin:TP shows.
        assertEquals(List.of(blocked, "command cancelled", blocked, "command cancelled"), run("alice /tp carol", "alice /Plugin:TP carol"));
        assertEquals(List.of("[carol] Unknown command."), run("carol /tp alice"));
        run("hit alice bob 25");
        // After the knockout the winner's commands are no longer blocked.
        assertEquals(List.of("[alice] Unknown command."), run("alice /tp carol"));
    }

    @Test
    void leavingMidFightTellsOpponent() {
        fight();
        assertEquals(List.of("[alice] bob logged off. The fight is over."), run("leave bob"));
        assertEquals(List.of("[alice] You asked carol to fight."), run("alice /combat start carol").subList(0, 1));
    }

    @Test
    void leavingWithPendingRequestDropsIt() {
        run("alice /combat start bob");
        assertEquals(List.of("[bob] " + CALLED_OFF), run("leave alice"));
        run("carol /combat start bob");
        // Carol hears it only once: bob's leaving also cancelled the 600-tick timeout.
        assertEquals(List.of("[carol] " + CALLED_OFF), run("leave bob", "wait 600"));
    }

    @Test
    void winnerOrLoserLeavingEndsFight() {
        knockout();
        // When the winner leaves, the loser is revived and told the fight is over.
        assertEquals(REVIVED.subList(0, 2), run("leave alice"));
        assertEquals(List.of(), run("move bob 4 64 0"));
        run("join alice world 0 64 0");
        knockout();
        assertEquals(List.of("[alice] bob logged off. The fight is over."), run("leave bob"));
        run("carol /combat start alice", "alice /combat accept");
        // Alice's old fight is over, so her hit on carol lands, 20 - 5 = 15.
        assertEquals(List.of("carol health 15.0"), run("hit alice carol 5"));
    }
}
