package com.tellario.core.model.identity;

import java.util.HashMap;

/**
 * The properties a principal carries for the operation in progress.
 */
public class MapPrincipalCustomProperties extends HashMap<String, Object> {
}
