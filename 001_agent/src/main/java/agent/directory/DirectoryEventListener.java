/*
 * Declares one callback for each kind of directory change or query traffic, and each receives the
 * DirectoryEvent that describes it.
 */
package agent.directory;

import agent.base.AgentListener;

public interface DirectoryEventListener
   extends AgentListener
{
   public void entryAdded(DirectoryEvent event);
   public void entryRemoved(DirectoryEvent event);
   public void descriptionAdded(DirectoryEvent event);
   public void descriptionRemoved(DirectoryEvent event);
   public void queryReceived(DirectoryEvent event);
   public void responseReceived(DirectoryEvent event);
}
