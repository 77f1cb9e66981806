// Stand-in for the core plug-in's shop service (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.shop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The shop's currency registry. */
public final class ShopService {

    private static final ShopService INSTANCE = new ShopService();

    private final Map<String, ShopCurrency> currencies = new ConcurrentHashMap<>();

    public static ShopService getInstance() {
        return INSTANCE;
    }

    public void registerCurrency(ShopCurrency currency) {
        currencies.put(currency.getId(), currency);
    }

    /** The registered currency with that id, or null. */
    public ShopCurrency getCurrency(String id) {
        return currencies.get(id);
    }
}
