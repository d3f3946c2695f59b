/*
 * Verbs for HttpRequest: POST sends JSON, PUT sends a file.
 */
package app.analytics.network;

enum HttpMethod
{
    GET, POST, PUT;
}
