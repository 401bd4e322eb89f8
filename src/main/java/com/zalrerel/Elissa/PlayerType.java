package com.zalrerel.Elissa;

/**
 * How the player gets its audio. The screens send it as the PLAYER_TYPE extra by position, so
 * STREAM stays first (0).
 */
public enum PlayerType {
	STREAM
}
