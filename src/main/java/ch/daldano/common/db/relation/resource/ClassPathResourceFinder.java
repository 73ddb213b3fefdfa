/*
 * Collects every class-path resource matching a pattern into a map the caller owns and passes to
 * the constructor. Resources are found through the calling thread's context class loader, and each
 * one is stored under its file name. An I/O failure is logged and rethrown as a
 * RelationRTException.
 */
package ch.daldano.common.db.relation.resource;

import ch.daldano.common.db.relation.RelationRTException;
import ch.daldano.common.resource.PathMatchingResourceFinder;
import ch.daldano.common.resource.Resource;
import ch.daldano.common.resource.ResourceLoader;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClassPathResourceFinder implements ResourceFinder {

    public ClassPathResourceFinder (Map<String, Resource> mappingFiles) {
        this.mappingFiles = mappingFiles;
    }
    
    public static final Logger LOGGER = Logger.getLogger(ClassPathResourceFinder.class);
    
    private Map<String, Resource> mappingFiles;
    
    @Override
    public void searchAndProcessResources(String pattern) {
        
        // The loader is tied to the current thread's context class loader, so the result depends
        // on which thread calls this method.
        ResourceLoader resourceLoader = new ResourceLoader(Thread.currentThread().getContextClassLoader());
        PathMatchingResourceFinder resolver = new PathMatchingResourceFinder(resourceLoader);
        
        try {
            Resource[] resources = resolver.getResources(pattern);
            for (Resource resource : resources) {
                // The key is only the file name, so two matching resources with the same name in
                // different folders collapse into one entry, and the later one wins.
                mappingFiles.put (resource.getFilename(), resource);
            }
        } catch (IOException e) {
            LOGGER.error(e, e);
            throw new RelationRTException(e);
        }
    }   
}
