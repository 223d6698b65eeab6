package com.tellario.core.model.identity;

/**
 * Where code runs: in the platform's web application or on an agent.
 */
public enum AppExecutionContextType {
    WEB,
    AGENT
}
