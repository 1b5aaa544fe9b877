package agent.base;

import java.util.EventListener;

/**
 * Marker for the listeners of agent events.
 */
public interface AgentListener extends EventListener {
}
