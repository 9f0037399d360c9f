/*
 * Persists orders as Java-serialized Base64 text in one SharedPreferences file per game key, keyed
 * by pay id, each prefixed with its save time. save and saveFailed both write the same way.
 * pending reads everything back, returns the orders still within their lifetime and deletes the
 * rest, so stale entries are purged only when pending runs.
 */
package cn.m4399.single;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.m4399.single.recharge.order.OrderModel;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.Sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the created orders of a game (per game key) until their goods are delivered or they
 * expire after the order lifetime (hours).
 */
public class Deliverer implements OrderDeliverer {
    private final SharedPreferences store;
    private final long lifetimeMillis;

    public Deliverer(String gameKey, int orderLifetime) {
        store = Sdk.getAppContext().getSharedPreferences("m4399single_orders_" + gameKey, Context.MODE_PRIVATE);
        // Hours to milliseconds, e.g. a lifetime of 24 gives 24 × 3600 × 1000 = 86,400,000 ms.
        lifetimeMillis = orderLifetime * 3600 * 1000L;
    }

    @Override
    public void save(OrderModel order) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(order);
            out.close();
            // Stored as "<saveMillis>:<base64>". Saving the same pay id again replaces the entry
            // and restarts its lifetime; a serialization error is only logged and nothing is
            // stored.
            store.edit().putString(order.payId, System.currentTimeMillis() + ":"
                    + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            Logger.error("save order failed: %s", e.getMessage());
        }
    }

    @Override
    public void saveFailed(OrderModel order) {
        // A failed order is kept exactly like any other.
        save(order);
    }

    @Override
    public void remove(String payId) {
        store.edit().remove(payId).apply();
    }

    /**
     * The orders still waiting; expired and unreadable ones are dropped.
     */
    List<PendingDeliver> pending() {
        List<PendingDeliver> orders = new ArrayList<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            try {
                String value = (String) entry.getValue();
                // Base64 has no ':', so the first colon ends the timestamp. A value with no colon
                // gives -1, substring throws, and the entry is removed below, as is a value that
                // fails the String cast.
                int sep = value.indexOf(':');
                long savedAt = Long.parseLong(value.substring(0, sep));
                // An entry whose age equals the lifetime already counts as expired.
                if (System.currentTimeMillis() - savedAt < lifetimeMillis) {
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                            Base64.decode(value.substring(sep + 1), Base64.NO_WRAP)));
                    orders.add(new PendingDeliver((OrderModel) in.readObject()));
                    continue;
                }
            } catch (Exception e) {
                Logger.error("read order failed: %s", e.getMessage());
            }
            // Reached for expired entries and for any that failed to parse; live ones skip it
            // through continue.
            remove(entry.getKey());
        }
        return orders;
    }
}
