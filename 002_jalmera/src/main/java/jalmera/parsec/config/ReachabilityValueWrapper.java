/*
 * Pairs a non-null setup value with a reachability status of checked (1), unchecked (0) or missing
 * (-1). The constructor rejects any other status with IllegalArgumentException, and toString shows
 * only the value.
 */
package jalmera.parsec.config;

public class ReachabilityValueWrapper
{

private Object setupValue;
private int reachabilityStatus = REACHABILITY_UNCHECKED;

public final static int REACHABILITY_CHECKED = 1;
public final static int REACHABILITY_UNCHECKED = 0;
public final static int REACHABILITY_MISSING = -1;

public ReachabilityValueWrapper(Object val, int status) {
    this.setupValue = val;
    if (val == null) throw new IllegalArgumentException("Value must not be null");
    if (status != REACHABILITY_CHECKED && status != REACHABILITY_UNCHECKED && status != REACHABILITY_MISSING)
        throw new IllegalArgumentException("Invalid reachability status value " + status);
    this.reachabilityStatus = status;
    }

public Object getValue() { return setupValue; }

public int getStatus() { return reachabilityStatus; }

public String toString() {
    return setupValue.toString();
    }
}
