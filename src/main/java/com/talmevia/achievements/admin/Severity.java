package com.talmevia.achievements.admin;

/**
 * Severity of a validator finding.
 */
public enum Severity { ERROR, WARNING, INFO }
