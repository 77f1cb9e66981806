package com.talmevia.achievements.book;

/** Result of a tracker change. */
public enum TrackResult { TRACKED, UNTRACKED, FULL, NOT_TRACKABLE }
