package fr.drasatix.votifierrewarded.config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** sites.json: the vote sites that /vote lists. */
public class SitesConfig {

    private List<VoteSite> sites = new ArrayList<>();

    /** The file's defaults hold one example site; a config made with new SitesConfig() holds none. */
    public static SitesConfig load(Path configDir) throws IOException {
        return JsonConfig.load(configDir, "sites.json", SitesConfig.class, () -> {
            SitesConfig config = new SitesConfig();
            VoteSite example = new VoteSite();
            example.name = "ExampleVoteSite";
            example.url = "https://example.com/vote/my-server";
            example.protocol = "V2";
            config.sites.add(example);
            return config;
        });
    }

    public List<VoteSite> getSites() { return sites; }

    public static class VoteSite {
        public String name = "";
        public String url = "";
        public String protocol = "";
        public boolean enabled = true;
    }
}
