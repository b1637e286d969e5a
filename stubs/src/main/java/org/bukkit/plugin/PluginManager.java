// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * The loaded plugins and the listeners' handlers. An event goes to every handler whose parameter
 * type it is an instance of, by priority and then registration order.
 */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler how, long order) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Consumer<String> out;
    private long order;

    public PluginManager(Consumer<String> out) { this.out = out; }

    public void addPlugin(Plugin p) { plugins.put(p.getName(), p); }

    /** Loaded plugins only. */
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Finds the listener's @EventHandler methods. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler how = m.getAnnotation(EventHandler.class);
            if (how == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, how, order++));
        }
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    public void callEvent(Event e) {
        List<Handler> to = new ArrayList<>();
        for (Handler h : handlers) if (h.method.getParameterTypes()[0].isInstance(e)) to.add(h);
        to.sort(Comparator.comparing((Handler h) -> h.how.priority()).thenComparingLong(Handler::order));
        for (Handler h : to) {
            if (h.how.ignoreCancelled() && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, e);
            } catch (InvocationTargetException ex) {
                out.accept("[server] ERROR Could not pass " + e.getClass().getSimpleName() + " to "
                        + h.listener.getClass().getSimpleName() + ": " + ex.getCause());
                ex.getCause().printStackTrace();
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
