// Stand-in for Forge's Event: base of every event, with cancelation (for @Cancelable events) and a result.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;
    private Event.Result result = Event.Result.DEFAULT;

    /** Whether this event's class (or a superclass) carries @Cancelable. */
    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        }
        canceled = cancel;
    }

    public Event.Result getResult() {
        return result;
    }

    public void setResult(Event.Result value) {
        result = value;
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
