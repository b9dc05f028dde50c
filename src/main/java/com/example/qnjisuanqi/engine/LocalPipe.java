/*
 * Passes text lines from producer threads to a consumer through a FIFO list guarded by the
 * object's monitor. Writers block in addLine once 10000 lines are queued. Readers block in
 * readLine until a line arrives, a timeout passes or close is called. Every change to the list or
 * to the closed flag calls notifyAll, so both sides check again. After close, a writer waiting on
 * a full queue gives up, and readers drain the remaining lines before getting null.
 */
package com.example.qnjisuanqi.engine;

import java.util.LinkedList;
import java.util.Locale;

/**
 * 本地管道队列：在线程间传递文本行的有界阻塞队列。
 */
public class LocalPipe {
    private final LinkedList<String> lines = new LinkedList<>();
    private boolean closed = false;

    /**
     * 打印一行到管道队列。
     *
     * @param line 格式字符串
     */
    public final synchronized void printLine(String line) {
        // Even without arguments the line still goes through String.format, so a percent sign in
        // it is read as a format specifier.
        addLine(String.format(Locale.US, line));
    }

    /**
     * 打印一行到管道队列。
     *
     * @param line 格式字符串
     * @param args 格式化参数
     */
    public final synchronized void printLine(String line, Object... args) {
        addLine(String.format(Locale.US, line, args));
    }

    /**
     * 加入新行；队列满时等待，管道关闭时丢弃。
     *
     * @param line 要加入的行
     */
    public final synchronized void addLine(final String line) {
        // This is a loop rather than an if, because another writer may fill the queue again
        // between the wakeup and this check.
        while (lines.size() >= 10000) {
            if (closed) {
                return;
            }
            try {
                wait();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        lines.add(line);
        notifyAll();
    }

    /**
     * 读取下一行，默认使用无限等待。
     *
     * @return 下一行；管道关闭且为空时为 null
     */
    public final synchronized String readLine() {
        return readLine(-1);
    }

    /**
     * 读取下一行。
     *
     * @param timeout 等待时间（毫秒）；不大于 0 表示无限等待
     * @return 下一行；等待后仍无数据时为空串，管道关闭或被中断时为 null
     */
    public final synchronized String readLine(int timeout) {
        if (closed && lines.isEmpty()) {
            return null;
        }
        try {
            if (lines.isEmpty()) {
                if (closed) {
                    return null;
                }
                if (timeout > 0) {
                    wait(timeout);
                } else {
                    wait();
                }
            }
            // A wait that ends with no line gives an empty string while the pipe is open; for
            // example, readLine(100) on an open, empty pipe returns an empty string after about
            // 100 ms.
            if (lines.isEmpty()) {
                return !closed ? "" : null;
            } else {
                final String rc = lines.get(0);
                lines.remove(0);
                // Wakes any writer blocked on a full queue, now that there is room.
                notifyAll();
                return rc;
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * 关闭管道队列。
     */
    public final synchronized void close() {
        closed = true;
        notifyAll();
    }

    /**
     * 报告管道是否关闭。
     *
     * @return 管道是否已关闭
     */
    public final synchronized boolean isClosed() {
        return closed;
    }
}
