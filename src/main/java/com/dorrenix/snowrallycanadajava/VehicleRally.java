/*
 * Runs one rally car per frame. update tracks the road segment and checkpoints, moves the
 * kinematic model, and optionally auto-steers. It then probes the track mesh under the car for
 * ground height, lane offset, tilt and shadow, pushes the car back at track borders, applies drag,
 * and rebuilds matrix, wheels and fumes. Pedal, brake and turn methods change speed and steering
 * within fixed limits. autoSteer drives them toward the next road point, and finishing the last
 * lap switches auto-steering on.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.gameengine.j3d.util.MeshAnalyzer;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Quat4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.snowrallycommon.GenericVehicle;
import com.dorrenix.snowrallycommon.MiscUtil;

public class VehicleRally extends GenericVehicle {
	/* physics constants */
	public static final float PEDAL_ACCELERATION = 15.0f;	
	public static final float BRAKE_DECELERATION = 15.0f;
	public static final float MIN_MOVING_SPEED = 0.5f;
	public static final float CRUISE_SPEED = 10.0f;
	public static final float PARADE_SPEED = 10.0f;
	public static final float MAX_FORWARD_SPEED = 46.9f;
	public static final float MAX_BACKWARD_SPEED = -8.0f;
	public static final float VEHICLE_SIZE = 3.2f;
	public static final float FUME_SIZE = 1.0f;

	public static final float MAX_STEERING_WHEEL_ANGLE = 1.15f;
	
	public static final int MIN_HEALTH = 50;
	
	/**
	 * Seconds airborne since the last ground contact; landing after more than 0.25 plays the bang
	 * sound.
	 */
	private float airTime;
	/**
	 * Lane relative to the road centre: 0 in the middle lanes, up to ±5 at the edges or off the
	 * mesh; any nonzero value counts as off track.
	 */
	private int trackOffset;
	private boolean offTrack;
	
	private Canvas canvas;
	public VehicleRally(String modelDirRoot,
			String commonModelDir, 
			String modelName, 
			Canvas theCanvas) {
		canvas = theCanvas;

		maxSpeed = MAX_FORWARD_SPEED;
		ktModel.G = PEDAL_ACCELERATION;
		// Drifting speed is 0.8 * 46.9 = 37.52.
		ktModel.driftingV = maxSpeed * 0.8f;
		ktModel.driftingK = 0.6f;
		// Cars steer themselves in exercise mode.
		autoSteering = canvas.app.isInExercise;
		airTime = 0;
		checkpointPassed = 0;
		leftLaps = canvas.totalLaps;
		setUpVehicle(canvas, modelDirRoot, commonModelDir, modelName, VEHICLE_SIZE, canvas.app.graphicsEngineType);
		setUpFumes(canvas, commonModelDir, FUME_SIZE);
	}
	
	/**
	 * Rotates the heading toward the flattened direction to the next control point by a fraction
	 * elapsedTime*3, capped at 0.3. The yaw size of that correction then picks brake above 0.015
	 * or speed-up below; at exactly 0.015 speed is left alone. After finishing, the car holds
	 * around parade speed.
	 */
	public void autoSteer(float elapsedTime) {
		tempVec.set(ktModel.vectorV);
		tempVec1.sub(canvas.getRoadPoint(curSegmentNo + 1), ktModel.location);
		// Zeroing y keeps the correction a pure yaw.
		tempVec.y = tempVec1.y = 0.0f;
		Quat4f.makeQuatFromVecs(tempQuat, tempVec, tempVec1);
		tempQuat1.setIdentity();
		tempQuat1.interpolate(tempQuat, Math.min(elapsedTime * 3.0f, 0.3f));
		tempMat.set(tempQuat1);
		ktModel.matrix.mul(tempMat, ktModel.matrix);
		
		if (finished) {
			if (ktModel.v > PARADE_SPEED) {
				brake(elapsedTime);
			} else {
				speedUp(elapsedTime);
			}
		} else {
			float w = Math.abs(tempQuat1.y);
			if (w > 0.015f) {
				brake(elapsedTime);
			} else if (w < 0.015f) {
				speedUp(elapsedTime);
			}
		}

		// Passed as turn's elapsedTime, so the wheel moves 0.12*elapsedTime*sensitivity per frame.
		float dirFactor = 0.12f * elapsedTime;
		if (tempQuat1.y > 0.004f) {// turn right
			turn(STEERING_WHEEL_RIGHT, dirFactor);
		} else if (tempQuat1.y < -0.004f) {// turn left
			turn(STEERING_WHEEL_LEFT, dirFactor);
		} else {
			turn(STEERING_WHEEL_RECOVER, dirFactor);
		}

		// The heading was already rotated directly above, so the model's yaw rate must not turn it
		// again.
		ktModel.yawV = 0.0f;
	}
	
	public void brake(float elapsedTime) {
		ktModel.v -= BRAKE_DECELERATION * elapsedTime;

		// The check runs after the subtraction, so the sound plays only while speed stays above
		// 0.95*46.9 = 44.555.
		if (ktModel.v > MAX_FORWARD_SPEED * 0.95f && !canvas.singleSFX) {
			Sound snd = canvas.sndBrake;
			if (!Application.speaker.isSoundPlaying(snd)) {
				Application.speaker.playSound(snd);
			}
		}
		
		if (ktModel.v < MAX_BACKWARD_SPEED) {
			ktModel.v = MAX_BACKWARD_SPEED;
		}
		autoAcc = false;
	}
	
	public void speedUp(float elapsedTime) {
		ktModel.v += PEDAL_ACCELERATION * elapsedTime;
		
		if (ktModel.v > MAX_FORWARD_SPEED) {
			ktModel.v = MAX_FORWARD_SPEED;
		}
		// Auto acceleration stays on only above cruise speed 10.
		autoAcc = ktModel.v > CRUISE_SPEED;
	}
	
	public void straightWheel() {
		ktModel.yawV = 0.0f;
		strWheelAngle = 0.0f;		
	}
	
	/**
	 * When reversing, left and right swap so the car turns the way the wheel points. The angle
	 * accumulates and clamps to ±1.15, and yaw follows it only above 0.1 speed. On recover, the
	 * angle decays by max(1-10*dt, 0), halving at dt 0.05, and snaps to 0 below 0.005.
	 */
	public void turn(int direction, float elapsedTime) {
		float absSpeed = Math.abs(ktModel.v);
		if (direction != STEERING_WHEEL_RECOVER) { // turn left or right
			if (ktModel.v < 0.0f) {
				direction = direction == STEERING_WHEEL_LEFT ? STEERING_WHEEL_RIGHT : STEERING_WHEEL_LEFT;
			}
			if (direction == STEERING_WHEEL_LEFT) {// turn left
				strWheelAngle -= elapsedTime * canvas.steeringSensitivity;
				if (strWheelAngle < -MAX_STEERING_WHEEL_ANGLE) {
					strWheelAngle = -MAX_STEERING_WHEEL_ANGLE;
				}
			} else if (direction == STEERING_WHEEL_RIGHT) {// turn right
				strWheelAngle += elapsedTime * canvas.steeringSensitivity;
				if (strWheelAngle > MAX_STEERING_WHEEL_ANGLE) {
					strWheelAngle = MAX_STEERING_WHEEL_ANGLE;
				}
			}
			
			if (absSpeed > 0.1f) {
				ktModel.yawV = strWheelAngle;
			}			
		} else { // keep going straight
			if (absSpeed > 0.1f) {
				if (Math.abs(strWheelAngle) < 0.005f) {
					strWheelAngle = 0.0f;
				} else {
					strWheelAngle *= Math.max(1.0f - elapsedTime * 10.0f, 0.0f);
				}
				ktModel.yawV = strWheelAngle;
			} else {
				ktModel.yawV = 0.0f;
			}
		}
	}
	
	/**
	 * Order matters: segment tracking, then updateLocation, then ground probing, off-track
	 * handling, drag and finally updateMatrix.
	 */
	public void update(float elapsedTime) {
		// Segment and checkpoint tracking uses the location from before this frame's move.
		updateLocation(elapsedTime);
		ktModel.updateLocation(elapsedTime);
		// Auto-steering only acts on the ground once the race has started.
		if (autoSteering && canvas.raceStarted && !ktModel.isInTheAir) {
			autoSteer(elapsedTime);
		}

		boolean isOutOfCourse = false;
		Vector3f[] ppRoadCtrlPoint = canvas.ppRoadCtrlPoint;
		Vector3f oldLoc = ktModel.oldLocation, curLoc = ktModel.location;
		Vector3f startVec = canvas.ppRoadDirection[curSegmentNo];
		Matrix4f matVehicle = ktModel.matrix;

		tempVec.set(-startVec.x, -startVec.y, -startVec.z);
		// Measured against the negated segment direction; a negative value later sets wrongWay,
		// and above 0.26 the car glances off borders instead of stopping.
		float dotProduct1 = Vector3f.angleCos(ktModel.vectorV, tempVec);
		tempVec.set(curLoc);
		//probe the ground from above the vehicle
		tempVec.y += 10.0f;
		MeshAnalyzer analyzer = canvas.analyzer;
		
		// On a hit, the ground height is read from tempVec, and tempVec1 serves as the surface's
		// up direction below.
		if (analyzer.getTopPoint(tempVec, tempVec1, true) != null) {
			//lane offset from the middle of the road, derived from the hit triangle
			trackOffset = ((analyzer._pickedTriangle.triangleHitIndex % Canvas.TRACK_SECTION_TRIS) >> 1);
			// Triangle pair 0 gives 5 then 4; pair 5 gives 0; pair 7 gives -2.
			trackOffset = 5 - trackOffset; 
			if (trackOffset > 0) trackOffset--;
			
			float groundY = tempVec.y;
			float newY = centerY + groundY;
			float dy = newY - curLoc.y;

			
			boolean lastTimeInAir = ktModel.isInTheAir;
			//let ground stick to vehicle
			if (dy < -0.1f) {	
				ktModel.isInTheAir = true;
			} else {
				ktModel.isInTheAir = false;
			}
			boolean isStandingOnGround = !ktModel.isInTheAir;

			//figure out pitch & roll
			if (pGrp.visible) {
				tempVec.set(0.0f, 1.0f, 0.0f);
				matVehicle.transformNormal(tempVec);
				// The shadow takes the full rotation from the car's up axis to the surface up and
				// sits 0.2 above the ground.
				Quat4f.makeQuatFromVecs(tempQuat, tempVec, tempVec1);
				
				tempMat.set(tempQuat);
				Matrix4f matShadow = pGrpShadow.matrix;
				matShadow.setRotation(matVehicle);
				matShadow.mul(tempMat, matShadow);				
				matShadow.setTranslation(curLoc.x, groundY + 0.2f, curLoc.z);
				
				if (isStandingOnGround) {
					if (!lastTimeInAir) {
						// Keeps 1-v of the tilt per frame: at dt 0.02, only 20% is applied,
						// smoothing the ride. A landing frame applies it whole.
						float v = Math.max(1.0f - 10.0f * elapsedTime, 0.0f);
						tempQuat1.setIdentity();
						tempQuat.interpolate(tempQuat1, v);						
					} else {
						if (airTime > 0.25f && !canvas.singleSFX) {
							Sound snd = canvas.sndBang;
							if (!Application.speaker.isSoundPlaying(snd)) {
								Application.speaker.playSound(snd);
							}
						}
					}
					airTime = 0.0f;
					
					tempMat.set(tempQuat);
					matVehicle.mul(tempMat, matVehicle);
					
					// At top speed the ratio is 0.08, so full lock gives 1.15*0.08*0.5 = 0.046
					// roll, above the 0.04 screech threshold.
					float carSpeedRatio = 0.08f * ktModel.v / MAX_FORWARD_SPEED;
					float roll = strWheelAngle * carSpeedRatio;
					roll = MathUtil.crop(roll * 0.5f, -0.25f, 0.25f);
					if (offTrack) {
						//in case it goes off track, shake to and fro
						roll += MathUtil.random(-carSpeedRatio, carSpeedRatio);
					}
					tempMat.rotZ(roll);
					matVehicle.mul(tempMat);
										
					if (offTrack) {
						//in case it goes off track, shake to and fro
						roll = MathUtil.random(-carSpeedRatio, carSpeedRatio);
						tempMat.rotX(roll);
						matVehicle.mul(tempMat);
					}					
					
					ktModel.rollV = 0.0f;

					if (Math.abs(roll) > 0.04f && !canvas.singleSFX) {
						Sound snd = canvas.sndScreech;
						if (!Application.speaker.isSoundPlaying(snd)) {
							Application.speaker.playSound(snd);
						}
					}
				} else {
					// In the air, the car tips toward world up; with 1-2*dt, the blend is much
					// slower than on the ground.
					airTime += elapsedTime;
					tempVec1.set(0.0f, 1.0f, 0.0f);//up direction
					Quat4f.makeQuatFromVecs(tempQuat, tempVec, tempVec1);
					
					float v = Math.max(1.0f - 2.0f * elapsedTime, 0.0f);
					tempQuat1.setIdentity();
					tempQuat.interpolate(tempQuat1, v);
					tempMat.set(tempQuat);
					matVehicle.mul(tempMat, matVehicle);
				}
			}
			if (isStandingOnGround) {
				curLoc.y = newY; //ground follows
			}
		} else {
			// Off the mesh, the cross product's sign tells which side of the segment the car is
			// on, giving ±10, shifted to ±5.
			tempVec.sub(curLoc, ppRoadCtrlPoint[curSegmentNo]);
			tempVec.cross(startVec, tempVec);
			trackOffset = tempVec.y < 0.0f ? 10 : -10;
			//keep it the same as the case where you have a hit point
			trackOffset = trackOffset >> 1;
		}		
	
		offTrack = Math.abs(trackOffset) > 0;
		//moving off the track
		if (trackOffset <= canvas.trackLeftBorder || trackOffset >= canvas.trackRightBorder) {
			autoAcc = ktModel.v > CRUISE_SPEED;
			tempVec.sub(curLoc, ppRoadCtrlPoint[curSegmentNo]);
			tempVec.cross(startVec, tempVec);
			float cross1 = tempVec.y;
			tempVec.set(ktModel.vectorV);
			if (ktModel.v < 0.0f) {
				tempVec.scale(-1.0f);
			}
			tempVec.cross(startVec, tempVec);
			float cross2 = tempVec.y;
			if (cross1 * cross2 > 0.0f) {
				if (autoSteering || dotProduct1 > 0.26f) {
					tempVec.set(0.0f, 0.0f, -1.0f);
					matVehicle.transformNormal(tempVec);
					tempVec1.set(canvas.ppRoadDirection[curSegmentNo]);
					Quat4f.makeQuatFromVecs(tempQuat, tempVec, tempVec1);
					tempAxisAng.set(tempQuat);
					// Adds a speed-dependent extra turn beyond the road direction.
					tempAxisAng.angle += ktModel.v * 0.002f;
					tempMat.set(tempAxisAng);
					matVehicle.mul(tempMat, matVehicle);
					// For dotProduct1 0.5, speed is multiplied by 0.3.
					ktModel.v *= dotProduct1 - 0.2f;
				
					canvas.vibrate(40);
				} else {// too near to the crash point
					// The position is restored to the last accepted location, and wrongWay and
					// oldLoc are left untouched.
					ktModel.v = 0.0f;
					curLoc.set(oldLoc);
				
					canvas.vibrate(60);
					isOutOfCourse = true;
				}
			}
		}
		if (!isOutOfCourse) {
			if (!autoSteering) { // wrong way?
				wrongWay = dotProduct1 < 0.0f;
			}
			oldLoc.set(curLoc);
		}

		//slow down		
		float drag = (ktModel.isDrifting && ktModel.driftingAngleCos < 0.985f ? 0.5f : 0.2f)
		+ (offTrack ? 0.4f : 0.0f);
		// Drag is 0.2, or 0.5 when drifting with cos below 0.985, plus 0.4 off track. For 0.9 at
		// dt 0.02, 1.8% of speed is lost.
		ktModel.v *= (1.0f - drag * elapsedTime);
		
		// No yaw while airborne.
		if (ktModel.isInTheAir) {
			ktModel.yawV = 0.0f;
		}
		ktModel.updateMatrix(elapsedTime);
		updateWheels(elapsedTime);
		updateFumes(elapsedTime);
		//don't show the fume when moving slow
		if (pGrp.visible && !ktModel.isInTheAir) {
			// The threshold is random between 9.38 and 37.52, so fumes always appear above 37.52
			// and never below 9.38.
			if (MAX_FORWARD_SPEED * MathUtil.random(0.2f, 0.8f) < ktModel.v) {
				newFume(elapsedTime);
			}
		}
	}
		
	/**
	 * Uses squared horizontal distances, moving to the next segment when its point is closer than
	 * the current one. Only manual driving can step back a segment. curSegmentNoUnwrapped keeps
	 * counting across laps.
	 */
	public void updateLocation(float elapsedTime) {
		Vector3f[] ppRoadCtrlPoint = canvas.ppRoadCtrlPoint;
				
		int nextSegmentNo = MiscUtil.wrapAround(curSegmentNo + 1, 0, canvas.roadCtrlPointNumber);
		tempVec.sub(ppRoadCtrlPoint[nextSegmentNo], ktModel.location);
		float dis1 = tempVec.x * tempVec.x + tempVec.z * tempVec.z;
		
		tempVec.sub(ppRoadCtrlPoint[curSegmentNo], ktModel.location);
		float dis2 = tempVec.x * tempVec.x + tempVec.z * tempVec.z;
		
		if (dis1 < dis2) {
			curSegmentNo = nextSegmentNo;
			curSegmentNoUnwrapped++;
		} else if (!autoSteering) { //in auto mode it relies on the outside steering engine to drive
			int prevSegmentNo = MiscUtil.wrapAround(curSegmentNo - 1, 0, canvas.roadCtrlPointNumber);
			tempVec.sub(ppRoadCtrlPoint[prevSegmentNo], ktModel.location);
			dis1 = tempVec.x * tempVec.x + tempVec.z * tempVec.z;
			if (dis1 < dis2) {
				curSegmentNo = prevSegmentNo;
				curSegmentNoUnwrapped--;
			}
		}
		
		if (!isMyVehicle && canvas.raceStarted) {
			// Other cars and their shadows show only on segments the canvas reports visible from
			// the player's car.
			pGrp.visible = pGrpShadow.visible = canvas.isVisibleFromMyVehicle(curSegmentNo);
		}				
		// A checkpoint counts only when moving forward before finishing; driving the wrong way
		// through it counts down.
		if (canvas.checkpointNo[checkpointPassed] == curSegmentNo && ktModel.v > 0.0f && !finished) {
			System.out.println("Passed checkpoint " + checkpointPassed + " at segment " + curSegmentNo);
			if (wrongWay) {
				--checkpointPassed;
			} else {
				++checkpointPassed;
			}
			
			// Going back before checkpoint 0 wraps to 4 and returns a lap.
			if (checkpointPassed < 0) {
				checkpointPassed = 4;
				leftLaps++;
			} else if (checkpointPassed >= Canvas.TOTAL_CHECKPOINTS) {
				checkpointPassed = 0;
				--leftLaps;
				System.out.println("Finished one lap.\n");	
				// The last lap records the play time and hands the car to auto-steering.
				if (leftLaps == 0) {
					totalTime = canvas.app.playTime;
					autoSteering = true;
					finished = true;
				}
			}
		}
	}

}
