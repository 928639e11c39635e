/*
 * Calls Hero's static rules and the live hero directly on map 0 while the game loop is stopped. It
 * covers joining and leaving the party, turning and walking, hits and death, money that cannot go
 * below zero, the ability bar and statuses. The tests share one Hero, so each test sets or
 * restores what it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the party, the hero's walking, health, money and the right-hand bar. */
public class HeroRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startPaused();
    }

    @Test
    public void partyHoldsEachCharacterOnce() {
        // Joining twice adds character 1 only once: the party grows from 1 member to 2.
        Hero.joinParty(1);
        Hero.joinParty(1);
        assertEquals(2, Hero.party.length);
        assertEquals(Hero.characters[1], Hero.party[1]);
        Hero.leaveParty(0);
        assertEquals(1, Hero.party.length);
        assertEquals(Hero.characters[1], Hero.party[0]);
        // Removing the last member is refused, so the party never becomes empty.
        Hero.leaveParty(0);
        assertEquals(1, Hero.party.length);
        Hero.joinParty(0);
        // Ends with character 0 alone in the party again, the state the other tests start from.
        Hero.leaveParty(1);
        assertEquals(Hero.characters[0], Hero.party[0]);
    }

    @Test
    public void walkTurnsAlwaysMovesOnlyWhenFreeAndStepEndsOnTheTile() {
        final Hero hero = GameView.player;
        // x 32 is column 2, and y 0 puts the foot in row 1, so the foot tile is (2,1).
        hero.x = 2 << 4;
        hero.y = 0;
        // Up from foot tile (2,1) is the wall row: the hero only turns.
        assertFalse(hero.walkUp());
        assertEquals(8, hero.direction);
        assertEquals(0, hero.y);
        // While input is locked, walkDown neither moves nor turns the hero.
        Hero.setInputLocked(true);
        assertFalse(hero.walkDown());
        assertEquals(8, hero.direction);
        Hero.setInputLocked(false);
        assertTrue(hero.walkDown());
        assertEquals(2, hero.direction);
        assertTrue(hero.y > 0 && hero.y < 16);
        // walkDown moves the first pixels but leaves moving false; with the loop stopped, repeated
        // step calls finish the tile.
        assertFalse(hero.moving);
        while ((hero.y & 15) != 0) {
            hero.step();
        }
        assertEquals(16, hero.y);
        assertEquals(2 << 4, hero.x);
    }

    @Test
    public void hurtLowersHealthAndKillsAtZero() {
        Hero.recalculate();
        Hero.hurt();
        // One hit takes 10 from the current health in the low 16 bits, and the maximum of 30 in
        // the high bits stays.
        assertEquals(30 << 16 | 20, Hero.health);
        assertTrue(Hero.cooldown > 0);
        Hero.hurt();
        assertFalse(Hero.dead);
        Hero.hurt();
        // hurt does not wait for the cooldown, so three calls take health from 30 to 0 and set
        // dead.
        assertEquals(30 << 16, Hero.health);
        assertTrue(Hero.dead);
        Hero.recalculate();
        assertFalse(Hero.dead);
        assertEquals(0, Hero.cooldown);
    }

    @Test
    public void moneyStaysAtZeroOrAbove() {
        Hero.money = 5;
        // A loss larger than the balance leaves 0, not a negative amount.
        Hero.addMoney(-10);
        assertEquals(0, Hero.money);
        // 65552 is above 65535, which shows that money is not held in 16 bits.
        Hero.addMoney(65552);
        assertEquals(65552, Hero.money);
    }

    @Test
    public void abilityZeroFillsTheBarAndStatusesAreHeld() {
        Hero.setAbility(0, 100);
        // Ability 0 at 100 gives the full 64-pixel bar, while 0 and negative values give an empty
        // one.
        assertEquals(64, Hero.getManaBarWidth());
        Hero.setAbility(0, 0);
        assertEquals(0, Hero.getManaBarWidth());
        Hero.setAbility(0, -1);
        assertEquals(0, Hero.getManaBarWidth());
        // Ids past the ten abilities are ignored.
        Hero.setAbility(255, 100);
        Hero.setStatus(7, 100);
        // Status 7 is in inventory after a value of 100 and gone again after a value of 0.
        assertTrue(Hero.inventory.contains(new Integer(7)));
        Hero.setStatus(7, 0);
        assertFalse(Hero.inventory.contains(new Integer(7)));
    }
}
