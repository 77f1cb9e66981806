package com.talmevia.achievements.book;

import java.util.Map;

/**
 * Summary of one Collect action. {@code messageKey} and {@code args} are a lang
 * key and its arguments.
 */
public record CollectResult(int collected, int partial, int failed, int lootbagsLeft,
                            String messageKey, Map<String, String> args) {}
