/*
 * Kinds of edited object used by Change and Issue.concerns.
 */
package com.talmevia.achievements.admin;

public enum Kind { ACHIEVEMENT, CATEGORY, TITLE, PREFIX, SETTINGS, TRANSLATION }
