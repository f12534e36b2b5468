/*
 * Callback contract with start, finish and fail notifications, filename acceptance checks and a
 * cancellation query; Appliance.tailLogFile also takes one.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.List;

public interface UpgradeCallback {

    boolean accept(String filename);

    boolean acceptAll(List<String> files);

    void start();

    void finish();

    void fail(Exception ex);

    boolean isCancelled();

}
