/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Session
{
  /** The notes.ini variables. */
  private final Map<String, String> environment = new HashMap<>();
  private final File dataDirectory;
  private final AgentContext agentContext;

  public Session(File dataDirectory, DocumentCollection selected)
  {
    this.dataDirectory = dataDirectory;
    this.agentContext = new AgentContext(selected);
  }

  public String getEnvironmentString(String name)
  {
    return environment.get(name);
  }

  public void setEnvironmentVar(String name, String value)
  {
    environment.put(name, value);
  }

  public AgentContext getAgentContext()
  {
    return agentContext;
  }

  public DbDirectory getDbDirectory(String server)
  {
    return new DbDirectory(dataDirectory);
  }

  public DateTime createDateTime(Date date)
  {
    return new DateTime(date);
  }
}
