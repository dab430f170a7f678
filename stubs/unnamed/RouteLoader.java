/*
 * Stand-in for the SMS billing route of the maker's payment SDK (a billing service,
 * not rebuilt here). It only builds the RouteEntry that holds the codes MainMIDlet gives.
 */
package unnamed;

public final class RouteLoader {
    private RouteLoader() {
    }

    public static RouteEntry createRouteEntry(String game, String channel, String service, String port, String price) {
        return new RouteEntry(new String[] {game, channel, service, port, price});
    }
}
