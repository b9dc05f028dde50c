/*
 * Tracks search requests as Ticket objects under one monitor, so starting, interrupting and
 * finishing a search cannot interleave. register creates a ticket, optionally keyed by a unique
 * trimmed ID, and activate makes it the single active ticket; begin creates a ticket and activates
 * it in one step. start runs the start command for the active ticket, and finish clears active and
 * drops the ticket from the registry and the ID index. interrupt marks a ticket cancelled and runs
 * the stop command only if start has already run. A cancelled ticket can no longer be activated or
 * started.
 */
package com.example.qnjisuanqi.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 搜索中断与竞争保护的统一入口。
 *
 * <p>该类本身不处理引擎协议，也不持有引擎进程状态。它只管理一次搜索请求的
 * 生命周期：登记请求、记录正在运行的请求、把启动与中断命令串行化，并在
 * 搜索结束后释放状态。</p>
 *
 * <p>中断规则是：只有已经启动的票据才会执行停止命令；只是登记但
 * 尚未启动的票据只会被标记为已取消。</p>
 */
public final class SearchInterruptGuard {
    /** 已登记且尚未结束的票据，包括当前运行票据。 */
    private final Set<Ticket> registered = new HashSet<>();

    /** 带非空 ID 的票据索引。 */
    private final Map<String, Ticket> byId = new HashMap<>();

    /** 当前活动的搜索票据。 */
    private Ticket active;

    /**
     * 在同步锁内执行的一段命令。
     *
     * <p>启动和中断命令都在本类的同步方法内运行，因此彼此不会交错。</p>
     */
    public interface Command {
        void run() throws Exception;
    }

    /**
     * 一次搜索请求在本类中的状态句柄。
     *
     * <p>票据由 {@link #register(String)} 或 {@link #begin()} 创建，
     * 可用 {@link #isCurrent(Ticket)} 检查是否仍然有效。</p>
     */
    public static final class Ticket {
        /** 请求 ID；空串表示无 ID。 */
        private final String requestId;
        /** true 表示已取消；取消状态只会从 false 变成 true。 */
        private boolean cancelled;
        /** true 表示启动命令已执行；只有此状态之后中断才执行停止命令。 */
        private boolean started;

        private Ticket(String requestId) {
            this.requestId = requestId;
        }
    }

    /**
     * 登记一个新搜索请求。
     *
     * @param requestId 请求 ID；null 按空 ID 处理
     * @return 新票据
     */
    public synchronized Ticket register(String requestId) {
        // IDs are trimmed, so " a " and "a" collide; null or blank IDs are never indexed and may
        // repeat freely.
        String id = requestId == null ? "" : requestId.trim();
        if (!id.isEmpty() && byId.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate search request ID");
        }
        Ticket ticket = new Ticket(id);
        registered.add(ticket);
        if (!id.isEmpty()) {
            byId.put(id, ticket);
        }
        return ticket;
    }

    public synchronized Ticket find(String requestId) {
        return requestId == null ? null : byId.get(requestId.trim());
    }

    public synchronized boolean activate(Ticket ticket) {
        // Returns false for an unknown, finished or cancelled ticket, but throws if any ticket is
        // already active, even the same one.
        if (!registered.contains(ticket) || ticket.cancelled) return false;
        if (active != null) {
            throw new IllegalStateException("Search already active");
        }
        active = ticket;
        return true;
    }

    public synchronized Ticket begin() {
        if (active != null) {
            throw new IllegalStateException("Search already active");
        }
        // register is called while this monitor is already held; Java monitors are reentrant, so
        // this does not block.
        active = register(null);
        return active;
    }

    public synchronized Ticket current() {
        return active;
    }

    public synchronized boolean start(Ticket ticket, Command start) throws Exception {
        if (ticket == null || active != ticket || ticket.cancelled) {
            return false;
        }
        // started is set only after run returns; if the command throws, the ticket stays
        // unstarted, and a later interrupt only cancels it without running stop.
        start.run();
        ticket.started = true;
        return true;
    }

    public synchronized boolean interrupt(Ticket ticket, Command stop) throws Exception {
        if (ticket == null || !registered.contains(ticket) || ticket.cancelled) {
            return false;
        }
        // Cancellation is set before stop runs; from then on start and isCurrent reject this
        // ticket, and a second interrupt returns false.
        ticket.cancelled = true;
        if (ticket.started) {
            stop.run();
        }
        return true;
    }

    /** 票据是否为当前活动且未取消的票据。 */
    public synchronized boolean isCurrent(Ticket ticket) {
        return ticket != null && active == ticket && !ticket.cancelled;
    }

    /** 取消所有已登记的票据；不执行任何停止命令。 */
    public synchronized void cancelAll() {
        for (Ticket ticket : registered) {
            ticket.cancelled = true;
        }
    }

    public synchronized boolean interruptIfIdle(Command command) throws Exception {
        // The command runs only while no ticket is active, and holding the lock keeps a search
        // from becoming active meanwhile.
        if (active != null) {
            return false;
        }
        command.run();
        return true;
    }

    public synchronized void finish(Ticket ticket) {
        if (active == ticket) {
            active = null;
        }
        // The two-argument remove drops the index entry only if it still maps to this same ticket.
        if (ticket != null && registered.remove(ticket) && !ticket.requestId.isEmpty()) {
            byId.remove(ticket.requestId, ticket);
        }
    }
}
