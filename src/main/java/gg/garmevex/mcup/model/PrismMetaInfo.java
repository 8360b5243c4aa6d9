/*
 * Models component metadata. Component.parseJson picks one entry from a component's versions list
 * and keeps that entry's flags and requirements. Component.toJson writes it back out as cached
 * fields, plus flags derived from the uid. Requirement maps the JSON key suggests to its version
 * field.
 */
package gg.garmevex.mcup.model;

import gg.garmevex.mcup.util.JsonUtil;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import mjson.Json;

public interface PrismMetaInfo {
    public record Requirement(
        String uid,
        Optional<String> version
    ) {

        public static Requirement parseJson(Json json) {
            var uid = JsonUtil.getStringOrFail(json, "uid");
            // A requirement without a suggests string, or with a non-string one, gets an empty
            // version.
            var version = JsonUtil.getOptionalString(json, "suggests");
            return new Requirement(uid, version);
        }

        private Json toJson() {
            Json json = Json.object();
            json.set("uid", this.uid);
            this.version.ifPresent(s -> json.set("suggests", s));
            return json;
        }

        public static Json listToJson(List<Requirement> requirements) {
            Json result = Json.array();

            requirements.stream().map(Requirement::toJson).forEach(result::add);

            return result;
        }
    }

    record Component(
        String uid,
        String name,
        Optional<String> version,
        boolean isVolatile,
        List<Requirement> requirements
    ) {

        public static Component parseJson(Json json, Optional<String> version) {
            var uid = JsonUtil.getStringOrFail(json, "uid");
            var name = JsonUtil.getStringOrFail(json, "name");

            // With no version requested, the first entry wins. Otherwise the first entry whose
            // version equals the request is used, or NoSuchElementException is thrown. Its message
            // formats the Optional itself, e.g. Optional[1.2].
            var versionJson = json.at("versions").asJsonList()
                .stream()
                .filter(j -> version.isEmpty() || j.at("version").asString().equals(version.get()))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Could not find info for version %s of %s".formatted(version, uid)));

            boolean isVolatile = JsonUtil.getBooleanOrFalse(versionJson, "volatile");

            // at returns null for an absent requires key, so ofNullable turns that case into an
            // empty list rather than an error.
            List<Requirement> requirements = Optional.ofNullable(versionJson.at("requires"))
                .stream()
                .flatMap(j -> j.asJsonList().stream())
                .map(Requirement::parseJson)
                .toList();

            // Taken from the chosen entry, so when no version was requested this is the first
            // entry's version.
            var actualVersion = JsonUtil.getOptionalString(versionJson, "version");

            return new Component(uid, name, actualVersion, isVolatile, requirements);
        }

        public static Json toJson(Component cmp) {
            Json cmpJson = Json.object();
            cmpJson.set("cachedName", cmp.name());
            cmp.version.ifPresent(s -> cmpJson.set("cachedVersion", s));
            cmpJson.set("cachedVolatile", cmp.isVolatile());
            cmpJson.set("cachedRequires", Requirement.listToJson(cmp.requirements()));

            // Only the net.minecraft uid is marked important, and only org.lwjgl3 and
            // net.fabricmc.intermediary are marked dependencyOnly.
            cmpJson.set("important", cmp.uid().equals("net.minecraft"));
            cmpJson.set("uid", cmp.uid());
            cmp.version.ifPresent(s -> cmpJson.set("version", s));

            cmpJson.set("dependencyOnly", cmp.uid().equals("org.lwjgl3") || cmp.uid().equals("net.fabricmc.intermediary"));

            return cmpJson;
        }
    }
}
