/*
 * Runs Robocode battles with IotaCT as robot 0 and checks its colours, movement, bullet power,
 * radar and target choice from the recorded turns. One static listener on the shared engine
 * appends each turn's snapshot and the robot's private trackName field, read by reflection, so
 * turns and targets stay index-aligned. Each test calls battle, which clears both lists and blocks
 * until the battle ends, then inspects them.
 */
package solnefen;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.*;

import org.junit.Test;

import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

public class IotaCTTest {

	static final List<ITurnSnapshot> turns = new ArrayList<>();
	static final List<String> targets = new ArrayList<>();
	/**
	 * The robot-0 instance captured at each round start, so each turn's trackName read comes from
	 * the instance playing the current round.
	 */
	static Object robot;
	// One engine: a collected one's finalizer cleans up the battle then running.
	static final RobocodeEngine engine = new RobocodeEngine();
	static {
		engine.addBattleListener(new BattleAdaptor() {
			public void onRoundStarted(RoundStartedEvent e) {
				robot = e.getRobotObjects().get(0);
			}

			public void onTurnEnded(TurnEndedEvent e) {
				turns.add(e.getTurnSnapshot());
				try {
					// Null until a target is chosen, which the loop in the targeting test relies
					// on.
					targets.add((String) robot.getClass().getDeclaredField("trackName").get(robot));
				} catch (ReflectiveOperationException x) {
					throw new AssertionError(x);
				}
			}
		});
	}

	// Runs IotaCT (robot 0) against robots, keeping each turn and its target.
	void battle(int rounds, String robots, String places) {
		turns.clear();
		targets.clear();
		// Places lists "(x,y,heading)" per robot in order, or null for random starts; true makes
		// runBattle wait, so the lists are complete when it returns.
		engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("solnefen.IotaCT," + robots)), places, true);
	}

	IRobotSnapshot robot(int t, int i) {
		return turns.get(t).getRobots()[i];
	}

	double distance(int t, int i, double x, double y) {
		return Math.hypot(robot(t, i).getX() - x, robot(t, i).getY() - y);
	}

	// The share of turns in which the radar points over 90 degrees off the living target.
	double radarOffTarget() {
		double off = 0, on = 0;
		for (int t = 0; t < turns.size(); t++)
			for (IRobotSnapshot it : turns.get(t).getRobots())
				if (it.getName().equals(targets.get(t)) && it.getState() != RobotState.DEAD && robot(t, 0).getEnergy() > 0) {
					double x = it.getX() - robot(t, 0).getX(), y = it.getY() - robot(t, 0).getY();
					// Swapping the arguments to atan2 gives a Robocode bearing, with 0 as north
					// and angles growing clockwise. A target due east gives atan2(100,0)=π/2, and
					// a radar heading of 0 leaves exactly π/2, which still counts as on.
					if (Math.abs(Utils.normalRelativeAngle(Math.atan2(x, y) - robot(t, 0).getRadarHeading())) > Math.PI / 2)
						off++;
					else
						on++;
				}
		// With no counted turns this is 0/0, which is NaN, so both radar asserts fail.
		return off / (off + on);
	}

	@Test
	public void drivesToTheCentreThenWeaves() {
		battle(1, "sample.SittingDuck", "(100,100,90),(700,500,0)");
		IRobotSnapshot me = robot(0, 0);
		assertArrayEquals(new int[] { Color.gray.getRGB(), Color.black.getRGB(), Color.green.getRGB(), Color.green.getRGB() },
				new int[] { me.getBodyColor(), me.getGunColor(), me.getRadarColor(), me.getScanColor() });
		int t = 0;
		// The first turn within 1 px of the field's centre; an index error follows if it is never
		// reached.
		while (distance(t, 0, 400, 300) > 1)
			t++;
		double farthest = 0;
		Set<Double> speeds = new HashSet<>();
		for (; t < turns.size(); t++) {
			farthest = Math.max(farthest, distance(t, 0, 400, 300));
			speeds.add(robot(t, 0).getVelocity());
		}
		// Weaving means that after the centre it drifts over 150 px away and reaches full speed in
		// both directions.
		assertTrue(farthest > 150 && speeds.contains(8.0) && speeds.contains(-8.0));
	}

	@Test
	public void gunPredictsTheTargetAndFiresByTheRule() {
		battle(5, "sample.Walls", null);
		Set<String> fired = new HashSet<>(), hit = new HashSet<>();
		for (int t = 1; t < turns.size(); t++)
			for (IBulletSnapshot b : turns.get(t).getBullets()) {
				String id = turns.get(t).getRound() + ":" + b.getBulletId();
				// The round prefix keeps bullet ids from different rounds apart, and add counts
				// each bullet once, on its first moving turn.
				if (b.getOwnerIndex() == 0 && b.getState() == BulletState.MOVING && fired.add(id)) {
					double d = distance(t - 1, 0, robot(t - 1, 1).getX(), robot(t - 1, 1).getY());
					// Power is checked against the state one turn earlier. At 400 px with 100
					// energy, min(2.4, 1.5, 12.5) gives 1.5.
					assertEquals(Math.min(2.4, Math.min(600 / d, robot(t - 1, 0).getEnergy() / 8)), b.getPower(), 0.15);
					assertTrue(b.getPower() <= 2.4 && b.getColor() == Color.black.getRGB());
				}
				if (b.getOwnerIndex() == 0 && b.getState() == BulletState.HIT_VICTIM)
					hit.add(id);
			}
		assertTrue(hit.size() * 3 > fired.size());
	}

	@Test
	public void radarLocksWithTwoOthersAndSweepsWithThree() {
		battle(1, "sample.SittingDuck,sample.SittingDuck", "(400,300,0),(50,50,0),(750,550,0)");
		assertTrue(radarOffTarget() < 0.03);
		// Its first target dead, the other is taken after 2*others+1 scans without it.
		assertNotEquals(targets.get(20), targets.get(turns.size() - 1));
		battle(1, "sample.SittingDuck,sample.SittingDuck,sample.SittingDuck", "(400,300,0),(50,50,0),(750,50,0),(750,550,0)");
		assertTrue(radarOffTarget() > 0.03);
	}

	@Test
	public void targetIsFirstSeenThenCloserThan100ThenRammer() {
		// Clockwise the radar meets A (30 deg, 300 px), C (180 deg, 85 px), B (300 deg, 300 px).
		battle(1, "sample.SittingDuck,sample.SittingDuck,sample.SittingDuck", "(400,300,0),(550,560,0),(400,215,0),(140,450,0)");
		int t = 0;
		while (targets.get(t) == null)
			t++;
		assertEquals(robot(t, 1).getName(), targets.get(t));
		// By turn 8 the target has moved to C, the robot within 100 px.
		assertEquals(robot(8, 2).getName(), targets.get(8));
		// Locked on A, it is rammed from the east.
		battle(1, "sample.SittingDuck,sample.RamFire", "(400,300,0),(550,560,0),(550,300,265)");
		t = 0;
		while (distance(t, 0, robot(t, 2).getX(), robot(t, 2).getY()) > 45)
			t++;
		// The rammer must become the target within five turns of closing to 45 px.
		assertTrue(targets.subList(t, t + 5).contains("sample.RamFire"));
	}
}
