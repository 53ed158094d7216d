/*
 * Part of the backend stand-in (see BackendServer): one route's handler.
 */
package backend;

public interface Route {
    void handle(Exchange ex) throws Exception;
}
