/*
 * A Robocode robot that drives to the field centre and then zigzags forever while its radar spins.
 * Each scan chooses or keeps one target by name and predicts where that target will be when a
 * bullet arrives, assuming it keeps turning by its last heading change. It then aims the gun at
 * that point and fires once the gun is cool. The trackName and count fields, shared by the scan
 * and collision handlers, decide which enemy is aimed at.
 */
package solnefen;

import java.awt.Color;
import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class IotaCT extends AdvancedRobot {

	String trackName;
	/**
	 * Counts scans since the target was last accepted; more than twice the enemy count plus one
	 * drops the target.
	 */
	int count = 0;
	int side;
	double oldEnemyHeading;

	public void run() {
		// マップの中央に行って、ランダムで回転
		side = (Math.random() < .5) ? 1 : -1;
		// One third of the larger field side, with a random sign, so the zigzag starts either
		// forward or backward.
		double mvAmt = Math.max(getBattleFieldWidth(), getBattleFieldHeight()) / 3
				* side;

		setColors(Color.gray, Color.black, Color.green, Color.black, Color.green);
		trackName = null;
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setTurnRadarRight(Double.POSITIVE_INFINITY);// スキャン走査
		// Turning left by the heading faces north, so ahead moves along y to the centre row; the
		// right turn then faces east for x.
		turnLeft(getHeading());
		ahead(getBattleFieldHeight() / 2 - getY());
		turnRight(90);
		ahead(getBattleFieldWidth() / 2 - getX());
		turnRight((Math.random() - .5) * 180);
		while (true) {
			// ウェーブ
			ahead(mvAmt);
			turnRight(45);
			back(mvAmt);
			turnRight(45);
			setTurnRadarRight(Double.POSITIVE_INFINITY);
		}
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		count++;
		if (count > getOthers() * 2 + 1)
			trackName = null;
		if (trackName != null && !e.getName().equals(trackName)) {
			// 100px以内の敵なら追跡対象を切り替える
			if (e.getDistance() < 100) {
				trackName = e.getName();
			} else {
				return;
			}
		}
		if (trackName == null)
			trackName = e.getName();
		count = 0;
		double firePower = Math
				.min(2.4, Math.min(600 / e.getDistance(), getEnergy() / 8));
		double myX = getX();
		double myY = getY();
		double absoluteBearing = getHeadingRadians() + e.getBearingRadians();
		double enemyX = myX + e.getDistance() * Math.sin(absoluteBearing);
		double enemyY = myY + e.getDistance() * Math.cos(absoluteBearing);
		double enemyHeading = e.getHeadingRadians();
		double enemyHeadingChange = enemyHeading - oldEnemyHeading;
		double enemyVelocity = e.getVelocity();
		oldEnemyHeading = enemyHeading;

		// 弾速 20-3P (Px/Turn) で着弾するまで敵の円運動を予測
		double deltaTime = 0;
		double battleFieldHeight = getBattleFieldHeight(), battleFieldWidth = getBattleFieldWidth();
		double predictedX = enemyX, predictedY = enemyY;
		// Moves the enemy one tick per pass until a bullet of speed 20-3P could cover the
		// distance; a point within 18 px of a wall is clamped there and stops the loop.
		while ((++deltaTime) * (20.0 - 3.0 * firePower) < Point2D.Double
				.distance(myX, myY, predictedX, predictedY)) {
			predictedX += Math.sin(enemyHeading) * enemyVelocity;
			predictedY += Math.cos(enemyHeading) * enemyVelocity;
			enemyHeading += enemyHeadingChange;
			if (predictedX < 18.0 || predictedY < 18.0 || predictedX > battleFieldWidth - 18.0
					|| predictedY > battleFieldHeight - 18.0) {
				predictedX = Math.min(Math.max(18.0, predictedX),
							battleFieldWidth - 18.0);
				predictedY = Math.min(Math.max(18.0, predictedY),
						battleFieldHeight - 18.0);
				break;
			}
		}
		double radarTurn = Utils.normalRelativeAngle(absoluteBearing
				- getRadarHeadingRadians()) * 1.9;
		double theta = Utils.normalAbsoluteAngle(Math.atan2(predictedX - myX,
				predictedY - myY));

		// With three or more opponents, the radar holds on the target only when it is the target
		// and the gun is nearly ready; otherwise it spins.
		if (getOthers() >= 3) {
			if (e.getName().equals(trackName) && getGunHeat() < 1) {
				setTurnRadarRightRadians(radarTurn);
			} else {
				setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
			}
		} else {
			setTurnRadarRightRadians(radarTurn);
		}

		setTurnGunRightRadians(Utils.normalRelativeAngle(theta
				- getGunHeadingRadians()));

		if (getGunHeat() == 0) {
			fire(firePower);
		}

	}

	public void onHitRobot(HitRobotEvent e) {
		trackName = e.getName();
	}

}
