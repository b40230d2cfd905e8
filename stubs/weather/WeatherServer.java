/*
 * Stand-in for the app's weather servers: the Firebase callable function "openWeatherMap" (the
 * OpenWeatherMap "weather" and "forecast" replies the app's WeatherFetcher parses), which can't
 * be had here. It serves the callable protocol on this machine (POST {"data": {...}} answered with
 * {"result": ...}); the app reaches it through FirebaseFunctions.useEmulator, set from the
 * "pref_weather_server" setting. Every answer is computed from the data file the run gives it.
 *
 * Start: java stubs/weather/WeatherServer.java DATAFILE [PORT]   (PORT 0 or none: any free port;
 * the port in use is printed as "weather server: http://127.0.0.1:PORT").
 *
 * Data file, one record a line, '#' starts a comment:
 *   city,ID,NAME,COUNTRY,LATITUDE,LONGITUDE
 *   reading,CITY_ID,TIME,TEMP_C,HUMIDITY,CONDITION_ID,MAIN,DESCRIPTION,CLOUDS,WIND_M_S,WIND_DEG,RAIN_MM
 * TIME is a UTC time (2026-12-16T06:00) or hours from the current whole hour (+0, +3, -3).
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server answering the weather callables from the cities and readings of a data file.
 */
public class WeatherServer {

    /** Nearest city accepted for coordinates, in kilometres. */
    private static final double MAX_DISTANCE_KM = 50;

    private final List<City> cities = new ArrayList<>();
    private final List<Reading> readings = new ArrayList<>();
    private HttpServer server;

    /** One city of the data file. */
    static final class City {
        long id;
        String name;
        String country;
        double latitude;
        double longitude;
    }

    /** One reading of the data file: the weather of a city at one time. */
    static final class Reading {
        long cityId;
        String time;
        double temperature;
        int humidity;
        int conditionId;
        String main;
        String description;
        int clouds;
        double windSpeed;
        double windDeg;
        double rain;

        /** The reading's time in Unix seconds, relative times counted from the current hour. */
        long epochSeconds(long nowSeconds) {
            if (time.startsWith("+") || time.startsWith("-")) {
                long hour = nowSeconds - nowSeconds % 3600;
                return hour + Long.parseLong(time.replace("+", "")) * 3600;
            }
            return LocalDateTime.parse(time).toEpochSecond(ZoneOffset.UTC);
        }
    }

    public WeatherServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            if (f[0].equals("city")) {
                City city = new City();
                city.id = Long.parseLong(f[1]);
                city.name = f[2];
                city.country = f[3];
                city.latitude = Double.parseDouble(f[4]);
                city.longitude = Double.parseDouble(f[5]);
                cities.add(city);
            } else if (f[0].equals("reading")) {
                Reading r = new Reading();
                r.cityId = Long.parseLong(f[1]);
                r.time = f[2];
                r.temperature = Double.parseDouble(f[3]);
                r.humidity = Integer.parseInt(f[4]);
                r.conditionId = Integer.parseInt(f[5]);
                r.main = f[6];
                r.description = f[7];
                r.clouds = Integer.parseInt(f[8]);
                r.windSpeed = Double.parseDouble(f[9]);
                r.windDeg = Double.parseDouble(f[10]);
                r.rain = Double.parseDouble(f[11]);
                readings.add(r);
            }
        }
    }

    /** Serves on 127.0.0.1:port (0: any free port) and returns the port in use. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> data = parseData(read(exchange.getRequestBody()));
        int status = 200;
        String body;
        try {
            if (!name.equals("openWeatherMap")) {
                throw new NotFound("no callable " + name);
            }
            body = "{\"result\":" + openWeatherMap(data, System.currentTimeMillis() / 1000) + "}";
        } catch (NotFound e) {
            status = 404;
            body = "{\"error\":{\"status\":\"NOT_FOUND\",\"message\":" + quote(e.getMessage()) + "}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A request the data file can't answer, such as a city it doesn't know. */
    static final class NotFound extends Exception {
        NotFound(String message) {
            super(message);
        }
    }

    /**
     * The OpenWeatherMap reply: "weather" is the city's latest reading, "forecast" the readings
     * after now.
     */
    String openWeatherMap(Map<String, String> data, long now) throws NotFound {
        City city = findCity(data);
        boolean imperial = "imperial".equals(data.get("units"));
        List<Reading> own = new ArrayList<>();
        for (Reading r : readings) {
            if (r.cityId == city.id) {
                own.add(r);
            }
        }
        own.sort((a, b) -> Long.compare(a.epochSeconds(now), b.epochSeconds(now)));
        if (own.isEmpty()) {
            throw new NotFound("no readings for " + city.name);
        }
        String coord = "{\"lat\":" + city.latitude + ",\"lon\":" + city.longitude + "}";
        if ("forecast".equals(data.get("type"))) {
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (Reading r : own) {
                if (r.epochSeconds(now) > now) {
                    list.append(count++ == 0 ? "" : ",").append(item(r, now, own, imperial));
                }
            }
            long[] sun = sunTimes(city, now);
            return "{\"cod\":\"200\",\"cnt\":" + count + ",\"list\":[" + list + "],\"city\":{\"id\":" + city.id + ",\"name\":" + quote(city.name)
                    + ",\"coord\":" + coord + ",\"country\":" + quote(city.country)
                    + ",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1] + "}}";
        }
        Reading current = own.get(0);
        for (Reading r : own) {
            if (r.epochSeconds(now) <= now) {
                current = r;
            }
        }
        // Reported as the conditions now: the latest reading's weather at the time of the answer.
        String item = item(current, now, own, imperial).replaceFirst("\"dt\":\\d+", "\"dt\":" + now);
        long[] sun = sunTimes(city, now);
        return item.substring(0, item.length() - 1) + ",\"id\":" + city.id + ",\"name\":" + quote(city.name)
                + ",\"coord\":" + coord + ",\"sys\":{\"country\":" + quote(city.country)
                + ",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1] + "},\"cod\":200}";
    }

    /** One reading as OpenWeatherMap writes it; min and max are those of the reading's UTC day. */
    private static String item(Reading r, long now, List<Reading> own, boolean imperial) {
        long dt = r.epochSeconds(now);
        double min = r.temperature;
        double max = r.temperature;
        for (Reading o : own) {
            if (o.epochSeconds(now) / 86400 == dt / 86400) {
                min = Math.min(min, o.temperature);
                max = Math.max(max, o.temperature);
            }
        }
        String rain = r.rain > 0 ? ",\"rain\":{\"1h\":" + r.rain + "}" : "";
        return "{\"dt\":" + dt + ",\"main\":{\"temp\":" + temperature(r.temperature, imperial)
                + ",\"temp_min\":" + temperature(min, imperial) + ",\"temp_max\":" + temperature(max, imperial)
                + ",\"humidity\":" + r.humidity + "},\"weather\":[{\"id\":" + r.conditionId
                + ",\"main\":" + quote(r.main) + ",\"description\":" + quote(r.description)
                + "}],\"clouds\":{\"all\":" + r.clouds + "},\"wind\":{\"speed\":"
                + round(imperial ? r.windSpeed * 2.236936 : r.windSpeed) + ",\"deg\":" + r.windDeg + "}" + rain + "}";
    }

    private static double temperature(double celsius, boolean imperial) {
        return round(imperial ? celsius * 9 / 5 + 32 : celsius);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** The city named by id, by name, or the nearest one to the coordinates, in that order. */
    City findCity(Map<String, String> data) throws NotFound {
        if (data.containsKey("cityId")) {
            for (City c : cities) {
                if (String.valueOf(c.id).equals(data.get("cityId"))) {
                    return c;
                }
            }
            throw new NotFound("city not found: " + data.get("cityId"));
        }
        if (data.containsKey("cityName")) {
            for (City c : cities) {
                if (c.name.equalsIgnoreCase(data.get("cityName").trim())) {
                    return c;
                }
            }
            throw new NotFound("city not found: " + data.get("cityName"));
        }
        if (data.containsKey("latitude") && data.containsKey("longitude")) {
            double lat = Double.parseDouble(data.get("latitude"));
            double lon = Double.parseDouble(data.get("longitude"));
            City nearest = null;
            double best = MAX_DISTANCE_KM;
            for (City c : cities) {
                double d = distanceKm(lat, lon, c.latitude, c.longitude);
                if (d <= best) {
                    best = d;
                    nearest = c;
                }
            }
            if (nearest != null) {
                return nearest;
            }
            throw new NotFound("city not found near " + lat + "," + lon);
        }
        throw new NotFound("no city given");
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Sunrise and sunset of the UTC day of now at the city, in Unix seconds (NOAA's sunrise
     * equation; polar day or night gives noon for both).
     */
    static long[] sunTimes(City city, long now) {
        long day = now / 86400;
        double n = day - 10957 + 0.0008;
        double meanNoon = n - city.longitude / 360;
        double anomaly = Math.toRadians((357.5291 + 0.98560028 * meanNoon) % 360);
        double center = 1.9148 * Math.sin(anomaly) + 0.02 * Math.sin(2 * anomaly) + 0.0003 * Math.sin(3 * anomaly);
        double longitude = Math.toRadians((Math.toDegrees(anomaly) + center + 180 + 102.9372) % 360);
        double transit = 2451545.0 + meanNoon + 0.0053 * Math.sin(anomaly) - 0.0069 * Math.sin(2 * longitude);
        double declination = Math.asin(Math.sin(longitude) * Math.sin(Math.toRadians(23.44)));
        double lat = Math.toRadians(city.latitude);
        double cosHour = (Math.sin(Math.toRadians(-0.83)) - Math.sin(lat) * Math.sin(declination))
                / (Math.cos(lat) * Math.cos(declination));
        double hour = Math.abs(cosHour) > 1 ? 0 : Math.toDegrees(Math.acos(cosHour)) / 360;
        long rise = Math.round((transit - hour - 2440587.5) * 86400);
        long set = Math.round((transit + hour - 2440587.5) * 86400);
        return new long[] {rise, set};
    }

    /** The flat fields of the request's "data" object, numbers and strings alike as text. */
    static Map<String, String> parseData(String body) {
        Map<String, String> data = new HashMap<>();
        int start = body.indexOf("\"data\"");
        if (start < 0) {
            return data;
        }
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.eE]+)")
                .matcher(body.substring(start + 6));
        while (m.find()) {
            data.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\\"", "\"") : m.group(2));
        }
        return data;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(args[0]);
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(String.format(Locale.ROOT, "weather server: http://127.0.0.1:%d", port));
    }
}
