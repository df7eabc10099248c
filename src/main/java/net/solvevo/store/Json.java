package net.solvevo.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The store's wire format: {"commands":[{"id":…,"player":…,"command":…}]} and {"ids":[…]}. */
final class Json {

    private Json() {}

    /** One {id, player, command} array per pending command; an id may be a string or a number. */
    static List<String[]> parseCommands(String body) {
        // Throws if the body has no commands array or a job lacks id, player or command; a numeric
        // id such as 8 comes back as the text "8".
        List<String[]> jobs = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("commands")) {
            JsonObject job = element.getAsJsonObject();
            jobs.add(new String[] {job.get("id").getAsString(), job.get("player").getAsString(),
                    job.get("command").getAsString()});
        }
        return jobs;
    }

    static String idsBody(List<String> ids) {
        // Gives {"ids":["7","8"]}: every id is written as a JSON string, whatever form the store
        // sent it in.
        return new Gson().toJson(Map.of("ids", ids));
    }
}
