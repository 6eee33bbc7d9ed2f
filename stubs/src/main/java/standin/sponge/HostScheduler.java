// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import org.spongepowered.api.scheduler.ScheduledTask;
import org.spongepowered.api.scheduler.Scheduler;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.scheduler.TaskExecutorService;
import org.spongepowered.plugin.PluginContainer;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The server scheduler (tasks run in order on the host's server thread) and the async one (tasks
 * run in order on the host's async thread). A delay only orders a task after those submitted
 * before it; a task with an interval runs once.
 */
final class HostScheduler implements Scheduler {

    private final SpongeHost host;
    private final boolean sync;
    private final Map<UUID, Scheduled> pending = new LinkedHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    HostScheduler(final SpongeHost host, final boolean sync) {
        this.host = host;
        this.sync = sync;
    }

    @Override
    public Optional<ScheduledTask> findTask(final UUID id) {
        synchronized (this.pending) {
            return Optional.ofNullable(this.pending.get(id));
        }
    }

    @Override
    public Set<ScheduledTask> findTasks(final String pattern) {
        final Pattern regex = Pattern.compile(pattern);
        final Set<ScheduledTask> found = new LinkedHashSet<>();
        for (final ScheduledTask task : this.tasks()) {
            if (regex.matcher(task.name()).matches()) {
                found.add(task);
            }
        }
        return found;
    }

    @Override
    public Set<ScheduledTask> tasks(final PluginContainer plugin) {
        final Set<ScheduledTask> found = new LinkedHashSet<>();
        for (final ScheduledTask task : this.tasks()) {
            if (task.task().plugin() == plugin) {
                found.add(task);
            }
        }
        return found;
    }

    @Override
    public Set<ScheduledTask> tasks() {
        synchronized (this.pending) {
            return new LinkedHashSet<>(this.pending.values());
        }
    }

    @Override
    public TaskExecutorService executor(final PluginContainer plugin) {
        Objects.requireNonNull(plugin, "plugin");
        return Proxies.create(TaskExecutorService.class, "TaskExecutorService{" + plugin.metadata().id() + (this.sync ? " sync" : " async") + "}",
                (proxy, method, args) -> {
                    // Only execute(Runnable) is answered here; Sponge's TaskExecutorService is a
                    // full ScheduledExecutorService, while submit, schedule and the rest fall
                    // through as unhandled in this stub.
                    if (Proxies.is(method, "execute", Runnable.class)) {
                        final Runnable runnable = (Runnable) args[0];
                        this.submit(new HostTask(plugin, Duration.ZERO, Duration.ZERO, task -> runnable.run()));
                        return null;
                    }
                    return Proxies.UNHANDLED;
                });
    }

    @Override
    public ScheduledTask submit(final Task task) {
        return this.submit(task, task.plugin().metadata().id() + "-" + (this.sync ? "S" : "A") + "-" + this.counter.incrementAndGet());
    }

    @Override
    public ScheduledTask submit(final Task task, final String name) {
        final Scheduled scheduled = new Scheduled(this, (HostTask) task, name);
        synchronized (this.pending) {
            this.pending.put(scheduled.uniqueId(), scheduled);
        }
        this.host.post(this.sync, () -> {
            synchronized (this.pending) {
                this.pending.remove(scheduled.uniqueId());
            }
            if (!scheduled.cancelled) {
                scheduled.task.executor.accept(scheduled);
            }
        });
        return scheduled;
    }

    record HostTask(PluginContainer plugin, Duration delay, Duration interval, Consumer<ScheduledTask> executor) implements Task {
    }

    private static final class Scheduled implements ScheduledTask {
        private final Scheduler scheduler;
        private final HostTask task;
        private final String name;
        private final UUID id = UUID.randomUUID();
        private volatile boolean cancelled;

        Scheduled(final Scheduler scheduler, final HostTask task, final String name) {
            this.scheduler = scheduler;
            this.task = task;
            this.name = name;
        }

        @Override
        public Scheduler scheduler() {
            return this.scheduler;
        }

        @Override
        public Task task() {
            return this.task;
        }

        @Override
        public boolean cancel() {
            final boolean wasPending = this.scheduler.findTask(this.id).isPresent() && !this.cancelled;
            this.cancelled = true;
            return wasPending;
        }

        @Override
        public boolean isCancelled() {
            return this.cancelled;
        }

        @Override
        public String name() {
            return this.name;
        }

        @Override
        public UUID uniqueId() {
            return this.id;
        }

        @Override
        public String toString() {
            return "ScheduledTask{" + this.name + "}";
        }
    }

    static Task.Builder taskBuilder() {
        final Object[] state = {null, Duration.ZERO, Duration.ZERO, null};
        return Proxies.create(Task.Builder.class, "Task.Builder", (proxy, method, args) -> {
            if (Proxies.is(method, "execute", Consumer.class)) {
                state[3] = args[0];
                return proxy;
            }
            if (Proxies.is(method, "delay", Duration.class)) {
                state[1] = args[0];
                return proxy;
            }
            if (Proxies.is(method, "interval", Duration.class)) {
                state[2] = args[0];
                return proxy;
            }
            switch (method.getName()) {
                case "plugin":
                    state[0] = args[0];
                    return proxy;
                case "from":
                    final Task task = (Task) args[0];
                    state[0] = task.plugin();
                    state[1] = task.delay();
                    state[2] = task.interval();
                    state[3] = ((HostTask) task).executor();
                    return proxy;
                case "reset":
                    state[0] = null;
                    state[1] = Duration.ZERO;
                    state[2] = Duration.ZERO;
                    state[3] = null;
                    return proxy;
                case "build":
                    if (state[0] == null || state[3] == null) {
                        throw new IllegalStateException("Task.Builder: plugin and execute(...) are required");
                    }
                    @SuppressWarnings("unchecked")
                    final Consumer<ScheduledTask> executor = (Consumer<ScheduledTask>) state[3];
                    return new HostTask((PluginContainer) state[0], (Duration) state[1], (Duration) state[2], executor);
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }
}
