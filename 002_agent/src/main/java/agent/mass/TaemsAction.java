package agent.mass;

import agent.simplest.Action;

import taems.Method;

/**
 * An action that executes a method of a task structure; it is named by the
 * method's label.
 */
public class TaemsAction extends Action {

  private Method method;

  public TaemsAction(Method m) {
    // The name is the method's label, which is how Execute finds the action from the simulator's
    // replies.
    super(m.getLabel());
    method = m;
  }

  public Method getMethod() {
    return method;
  }
}
