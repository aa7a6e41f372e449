// Stand-in for Forge's event bus: listeners by lambda or by a class's static @SubscribeEvent methods.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class IEventBus {
    private final List<Consumer<? extends Event>> listeners = new ArrayList<>();
    private final Set<Class<?>> registered = new LinkedHashSet<>();
    private final List<Method> methods = new ArrayList<>();

    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    /** Registers each static @SubscribeEvent method of the class; a class registered twice counts once. */
    public void register(Object target) {
        if (!(target instanceof Class<?> cls) || !registered.add(cls)) return;
        for (Method m : cls.getDeclaredMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                methods.add(m);
            }
        }
    }

    /** Hands the event to the listeners of its type only. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean post(Event event) {
        for (Consumer listener : List.copyOf(listeners)) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                // A lambda's own frame is hidden, so a cast failing at its entry is reported from
                // here: the listener takes another event type. Anything thrown deeper is the listener's.
                StackTraceElement top = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
                if (top == null || !top.getClassName().equals(IEventBus.class.getName())) throw e;
            }
        }
        for (Method m : List.copyOf(methods)) {
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error err) throw err;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
