package com.dorrerio.TimeSeriesComparision.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeZoneStore {
    private static final TimeZoneStore instance = new TimeZoneStore();

    // UUID to timeZone map
    private final Map<String, String> uuidToTimeZoneMap = new ConcurrentHashMap<>();

    private TimeZoneStore() {
    }

    public static TimeZoneStore getInstance() {
        return instance;
    }

    // Store timeZone for a given UUID
    public void store(String uuid, String timeZone) {
        uuidToTimeZoneMap.put(uuid, timeZone);
    }

    // Retrieve timeZone by UUID
    public String get(String uuid) {
        return uuidToTimeZoneMap.get(uuid);
    }

    // Remove the timeZone for a given UUID
    public void remove(String uuid) {
        uuidToTimeZoneMap.remove(uuid);
    }

    // Check existence
    public boolean exists(String uuid) {
        return uuidToTimeZoneMap.containsKey(uuid);
    }
}
