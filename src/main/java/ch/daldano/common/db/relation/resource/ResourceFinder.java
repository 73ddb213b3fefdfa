/*
 * Contract for finding resources that match a pattern and handling each one found.
 */
package ch.daldano.common.db.relation.resource;

public interface ResourceFinder {
    
    public void searchAndProcessResources(String pattern);

}
