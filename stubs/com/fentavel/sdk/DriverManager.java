// Stand-in for the card-terminal SDK's entry point: hands out the system, scanner and printer devices.
package com.fentavel.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DriverManager {
    public static DriverManager getInstance() {
        return new DriverManager();
    }

    public Sys getBaseSysDevice() {
        return new Sys();
    }

    public HQrsanner getHQrsannerDriver() {
        return new HQrsanner();
    }

    public Printer getPrinter() {
        return new Printer();
    }

    public ExecutorService getSingleThreadExecutor() {
        return Executors.newSingleThreadExecutor();
    }
}
