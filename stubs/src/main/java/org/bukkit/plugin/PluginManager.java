/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Calls a listener's @EventHandler methods for events of exactly their parameter's class. */
public class PluginManager {
    private record Handler(Class<?> eventType, EventPriority priority, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(method.getParameterTypes()[0], annotation.priority(), listener, method));
            }
        }
    }

    /** For the server: in priority order, LOWEST first and MONITOR last. */
    public void callEvent(Object event) {
        List<Handler> called = handlers.stream()
                .filter(handler -> handler.eventType() == event.getClass())
                .sorted(Comparator.comparing(Handler::priority))
                .toList();
        for (Handler handler : called) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
