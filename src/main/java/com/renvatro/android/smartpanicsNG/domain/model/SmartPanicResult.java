package com.renvatro.android.smartpanicsNG.domain.model;

import java.util.ArrayList;
import java.util.List;

/** A search answer over tracking accounts: {"success": .., "rows": [..]}. */
public class SmartPanicResult {
    public boolean success;
    public List<TrackingAccount> rows = new ArrayList<>();
}
