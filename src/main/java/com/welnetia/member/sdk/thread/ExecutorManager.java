package com.welnetia.member.sdk.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background executor of the member sdk.
 */
public class ExecutorManager {

    private static ExecutorManager instance;

    /**
     * One worker thread, so tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    private ExecutorManager() {
    }

    public static synchronized ExecutorManager getInstance() {
        if (instance == null) {
            instance = new ExecutorManager();
        }
        return instance;
    }

    public Executor getSerialExecutor() {
        return serialExecutor;
    }
}
