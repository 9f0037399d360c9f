/*
 * An order the game places, kept as immutable values. It is Serializable, so it can be stored or
 * passed whole, and it is handed back with delivery notices and pending deliveries.
 */
package cn.m4399.single.api;

import java.io.Serializable;

/**
 * A recharge order placed by the game.
 */
public class RechargeOrder implements Serializable {
    private final int money;
    private final String commodity;
    private final String passthrough;
    /**
     * When true, the pay page uses the layout with selectable amounts, letting the player pay more
     * than money.
     */
    private final boolean supportExcess;

    public RechargeOrder(int money, String commodity, String passthrough, boolean supportExcess) {
        this.money = money;
        this.commodity = commodity;
        this.passthrough = passthrough;
        this.supportExcess = supportExcess;
    }

    public int money() {
        return money;
    }

    public String commodity() {
        return commodity;
    }

    public String passthrough() {
        return passthrough;
    }

    public boolean supportExcess() {
        return supportExcess;
    }
}
