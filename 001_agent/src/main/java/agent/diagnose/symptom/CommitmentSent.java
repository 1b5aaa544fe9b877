package agent.diagnose.symptom;

import taems.Taems;

/** The symptom that a commitment was sent: the structure that holds it. */
public class CommitmentSent extends Symptom {

  private Taems taems;

  public CommitmentSent(Taems taems, Object source) {
    // Name and description are fixed, so only the kept structure tells instances apart.
    super("CommitmentSent", "A commitment was sent", source);
    this.taems = taems;
  }

  public Taems getTaems() {
    return taems;
  }
}
