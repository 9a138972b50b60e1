/*
 * Enum singleton holding one shared Otto Bus that accepts posts and registrations from any thread.
 */
package com.melritec.kuende.components;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public enum BusComponent {
    INSTANCE;
    private Bus bus = new Bus(ThreadEnforcer.ANY);

    public Bus getBus() {
        return bus;
    }
}
