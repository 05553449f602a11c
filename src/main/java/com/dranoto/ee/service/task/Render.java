/*
 * Runnable task whose run method returns at once without doing any work.
 */
package com.dranoto.ee.service.task;

public class Render implements Runnable {

    @Override
    public void run() {
    }
}
