// Stand-in for the PAX NeptuneLite SDK (a device): its printer writes each ticket to the Android
// log, tag "PaxPrinter", when start() is called.
package com.pax.neptunelite.api;

import android.content.Context;
import android.util.Log;

import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;

import java.util.ArrayList;
import java.util.List;

public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) throws Exception {
        IPrinter printer = new LogPrinter();
        return () -> printer;
    }

    private static class LogPrinter implements IPrinter {
        private final List<String> ticket = new ArrayList<>();
        private boolean inverted;

        @Override
        public void init() {
            ticket.clear();
            inverted = false;
        }

        @Override
        public void invert(boolean invert) {
            inverted = invert;
        }

        /**
         * charsetName is ignored; the PAX printer encodes data with it.
         */
        @Override
        public void printStr(String data, String charsetName) {
            ticket.add(inverted ? "[inv] " + data : data);
        }

        /**
         * Always returns 0; the PAX call returns the printer status.
         */
        @Override
        public int start() {
            for (String line : ticket) Log.i("PaxPrinter", line);
            ticket.clear();
            return 0;
        }
    }
}
