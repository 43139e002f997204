/*
 * Turns a LockStatus snapshot into flat integer fields, sent under the keys named in each
 * annotation. The status constructor copies each status enum through getValue() and converts the
 * two time enums into counts of seconds. It never sets lockId from the status, so the caller must
 * set it afterwards with setLockId, or it is sent as 0. The no-argument constructor leaves every
 * field at 0, to be filled through the setters.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;
import com.obririo.powerinlock.bleservices.models.LockStatus;

public class LockStatusRequestDto {

	@SerializedName("lockId")
    private int lockId;
	
	@SerializedName("door")
    private int door;
	
	@SerializedName("lockPin")
    private int lockPin;
	
	@SerializedName("unlockPin")
    private int unlockPin;
	
	@SerializedName("motor")
    private int motor;
	
	@SerializedName("commandBusy")
    private int commandBusy;
	
	@SerializedName("autoLocking")
    private int autoLocking;
	
	@SerializedName("buzzer")
    private int buzzer;
	
	@SerializedName("hardwareControl")
    private int hardwareControl;
	
	@SerializedName("autoRelocking")
    private int autoRelocking;
	
	/**
	 * Written under the key autoLockTime, while LockStatusResponseDto reads the matching value
	 * from autoLockingTime.
	 */
	@SerializedName("autoLockTime")
    private int autoLockTime;
	
	@SerializedName("autoRelockingTime")
    private int autoRelockingTime;
	
	public LockStatusRequestDto(){
		
	}
	
	/**
	 * Calls a getter on status for every field, so a null status, or any null result from those
	 * getters, throws NullPointerException. Switching on a null time enum throws it too.
	 */
	public LockStatusRequestDto(LockStatus status){
		
		this.door = status.getDoorStatus().getValue();
		this.lockPin = status.getLockPinPosition().getValue();
		this.unlockPin = status.getUnlockPinPosition().getValue();
		this.motor = status.getMotorStatus().getValue();
		this.commandBusy = status.getCommandStatus().getValue();
		this.autoLocking = status.getAutolocking().getValue();
		this.buzzer = status.getBuzzerStatus().getValue();
		this.hardwareControl = status.getHardwareControl().getValue();
		this.autoRelocking = status.getAutoRelocking().getValue();
		
		// Maps the enum to seconds; for example, TENSECONDS gives 10. Any constant not listed here
		// reaches default and leaves autoLockTime at 0.
		switch(status.getAutolockTime()){
		
			case FIVESECONDS:
				this.autoLockTime = 5;
				break;
			case TENSECONDS:
				this.autoLockTime = 10;
				break;
			case FIFTEENSECONDS:
				this.autoLockTime = 15;
				break;
			case THIRTYSECONDS:
				this.autoLockTime = 30;
				break;
			default:
				break;
		}
		
		// Uses the same scheme for relocking; for example, NINETYSECONDS gives 90. Unlisted
		// constants leave autoRelockingTime at 0.
		switch(status.getAutoRelockingTime()){
		
			case FIFTEENSECONDS:
				this.autoRelockingTime = 15;
				break;
			case THIRTYSECONDS:
				this.autoRelockingTime = 30;
				break;
			case SIXTYSECONDS:
				this.autoRelockingTime = 60;
				break;
			case NINETYSECONDS:
				this.autoRelockingTime = 90;
				break;
			default:
				break;
		}
	}

	public int getLockId() {
		return lockId;
	}

	public void setLockId(int lockId) {
		this.lockId = lockId;
	}
	
	public int getDoor() {
		return door;
	}

	public void setDoor(int door) {
		this.door = door;
	}

	public int getLockPin() {
		return lockPin;
	}

	public void setLockPin(int lockPin) {
		this.lockPin = lockPin;
	}

	public int getUnlockPin() {
		return unlockPin;
	}

	public void setUnlockPin(int unlockPin) {
		this.unlockPin = unlockPin;
	}

	public int getMotor() {
		return motor;
	}

	public void setMotor(int motor) {
		this.motor = motor;
	}

	public int getCommandBusy() {
		return commandBusy;
	}

	public void setCommandBusy(int commandBusy) {
		this.commandBusy = commandBusy;
	}

	public int getAutoLocking() {
		return autoLocking;
	}

	public void setAutoLocking(int autoLocking) {
		this.autoLocking = autoLocking;
	}

	/**
	 * Holds seconds, not an enum code: 5, 10, 15 or 30 when built from a LockStatus, and 0
	 * otherwise.
	 */
	public int getAutoLockTime() {
		return autoLockTime;
	}

	public void setAutoLockTime(int autoLockTime) {
		this.autoLockTime = autoLockTime;
	}

	public int getBuzzer() {
		return buzzer;
	}

	public void setBuzzer(int buzzer) {
		this.buzzer = buzzer;
	}

	public int getHardwareControl() {
		return hardwareControl;
	}

	public void setHardwareControl(int hardwareControl) {
		this.hardwareControl = hardwareControl;
	}

	public int getAutoRelocking() {
		return autoRelocking;
	}

	public void setAutoRelocking(int autoRelocking) {
		this.autoRelocking = autoRelocking;
	}

	public int getAutoRelockingTime() {
		return autoRelockingTime;
	}

	public void setAutoRelockingTime(int autoRelockingTime) {
		this.autoRelockingTime = autoRelockingTime;
	}
}
