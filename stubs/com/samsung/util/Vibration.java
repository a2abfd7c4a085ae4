/*
 * Stand-in for the phone's vibration motor (a vendor API that no registry serves). It drives no
 * device: it prints each call, so a run shows when the game vibrates.
 */
package com.samsung.util;

public class Vibration {

	public static void start(int duration, int strength) {
		System.out.println("Vibration.start(" + duration + ", " + strength + ")");
	}
}
