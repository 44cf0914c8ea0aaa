/*
 * Lets in-game players sign in to a remote schematic service, browse its schematic list in a paged
 * chest menu and download chosen files into the WorldEdit schematics folder. Commands start
 * blocking HTTP calls on a worker thread, and results come back through the Bukkit scheduler so
 * menus and chat messages happen on the main thread. Bearer tokens and user ids live in per-player
 * maps. These maps are written to auth.json on each login, logout and shutdown, and read back on
 * enable. Loading the list caches it per player; menu clicks either page through that cache or
 * start a download by the ID shown in an item's lore.
 */
package com.welvedex.mineschemplugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as command executor for all three commands and as the listener for menu
 * clicks.
 */
public class MineSchemPlugin extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Points at auth.json in the plugin data folder and is null until onEnable assigns it, so
     * saveAuth and loadAuth depend on onEnable having run that step first.
     */
    private File configFile;
    /**
     * Holds the bearer token per player UUID, filled by a successful login or by loadAuth and read
     * from worker threads when building request headers; saveAuth writes one entry per key of this
     * map.
     */
    private Map<UUID, String> playerTokens = new ConcurrentHashMap<>();
    /**
     * Holds the service user id per player, kept in step with playerTokens and saved alongside the
     * token; no request in this class sends it.
     */
    private Map<UUID, String> playerIds = new HashMap<>();
    /** The schematic service's base address; -Dmineschem.api=<address> points the plug-in elsewhere. */
    private final String api = System.getProperty("mineschem.api", "https://schemvault.example");

    /**
     * 21 equals three rows of seven inner slots, which is exactly the range openGUI's slot walk
     * fills, from 10 to 34.
     */
    private static final int SCHEMATICS_PER_PAGE = 21;
    /**
     * Holds the last list fetched for each player; openGUI pages through it, so the arrows never
     * hit the network again.
     */
    private Map<UUID, List<JsonObject>> playerSchematics = new ConcurrentHashMap<>();
    /**
     * Records the page openGUI last showed, after clamping; the arrow clicks step from it,
     * defaulting to 1.
     */
    private Map<UUID, Integer> playerPage = new HashMap<>();

    @Override
    public void onEnable() {
        getCommand("msplogin").setExecutor(this);
        getCommand("msplogout").setExecutor(this);
        getCommand("msp").setExecutor(this);

        // configFile must be assigned before loadAuth, which starts by checking whether it exists.
        configFile = new File(getDataFolder(), "auth.json");
        loadAuth();

        // Without this registration onInventoryClick would never receive menu clicks.
        Bukkit.getPluginManager().registerEvents(this, this);

        getLogger().info("MineSchemPlugin включён с GUI!");
    }

    @Override
    public void onDisable() {
        // Persisting on shutdown lets logins survive a restart.
        saveAuth();
        getLogger().info("MineSchemPlugin выключен!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Команды доступны только игрокам!");
            return true;
        }

        // The switch dispatches on the command's registered name rather than the typed label, so
        // aliases reach the same branch.
        switch (cmd.getName().toLowerCase()) {
            case "msplogin" -> {
                // Only the first two arguments are used as login and password; any further words
                // are ignored.
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Используй: /msplogin <логин> <пароль>");
                    return true;
                }
                loginAsync(player, args[0], args[1]);
                return true;
            }
            case "msplogout" -> {
                logout(player);
                return true;
            }
            case "msp" -> {
                if (args.length == 0) {
                    // A bare /msp always fetches a fresh list and opens page 1.
                    loadSchematicsAsync(player, 1);
                    return true;
                } else if (args[0].equalsIgnoreCase("download") && args.length == 2) {
                    try {
                        int id = Integer.parseInt(args[1]);
                        downloadSchematicAsync(player, id);
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "ID должен быть числом!");
                    }
                    return true;
                }
                return true;
            }
        }

        // The method reaches false only for a command name not handled above, which makes Bukkit
        // print that command's usage.
        return false;
    }

    // ===== GUI =====
    private void openGUI(Player player, int page) {
        // Falls back to an empty list when nothing has been loaded yet, which gives one empty
        // page.
        List<JsonObject> schematics = playerSchematics.getOrDefault(player.getUniqueId(), Collections.emptyList());
        // For example, 22 schematics give ceil(22 / 21.0) = 2 pages; 0 schematics give 0, which is
        // raised to 1 so the clamps below have a valid range.
        int totalPages = (int) Math.ceil(schematics.size() / (double) SCHEMATICS_PER_PAGE);
        if (totalPages == 0) totalPages = 1;
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;
        // The page is stored after clamping, so the arrow clicks step from the page actually
        // shown.
        playerPage.put(player.getUniqueId(), page);

        // 54 slots make six rows of nine, and this title is what onInventoryClick matches to
        // recognise the menu.
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.GOLD + "MineSchem");

        ItemStack glass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta gMeta = glass.getItemMeta();
        // A single space hides the pane's default name and matches neither arrow label in
        // onInventoryClick, so border clicks do nothing.
        gMeta.setDisplayName(" ");
        glass.setItemMeta(gMeta);
        for (int i = 0; i < 54; i++) {
            // The top row (0–8), bottom row (45–53), left column (i % 9 == 0) and right column (i
            // % 9 == 8) form the border; the navigation items placed later overwrite slots 45, 49
            // and 53.
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, glass);
            }
        }

        // For example, page 2 gives start 21 and end min(42, size), so a list of 22 shows only
        // index 21.
        int start = (page - 1) * SCHEMATICS_PER_PAGE;
        int end = Math.min(start + SCHEMATICS_PER_PAGE, schematics.size());

        int slot = 10;
        for (int i = start; i < end; i++) {
            JsonObject s = schematics.get(i);
            // These reads assume each cached entry carries id1, title, ver and schem fields.
            int id = s.get("id1").getAsInt();
            String title = s.get("title").getAsString();
            s.get("ver").getAsString();
            String schem = s.get("schem").getAsString();

            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.YELLOW + title);
            // The second lore line must keep the "ID: <n>" form, because onInventoryClick parses
            // the download id back out of lore index 1.
            meta.setLore(Arrays.asList(
                    ChatColor.GRAY + schem,
                    ChatColor.AQUA + "ID: " + id,
                    ChatColor.GREEN + "Клик — скачать"
            ));
            item.setItemMeta(meta);
            inv.setItem(slot, item);

            slot++;
            // After slot 16 the counter reaches 17 (17 % 9 == 8) and jumps to 19, skipping the
            // right and left borders, so items land in 10–16, 19–25 and 28–34.
            if (slot % 9 == 8) slot += 2; // пропускаем границы
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta bMeta = back.getItemMeta();
        // The grey label on page 1 only signals the arrow is inactive; the click handler itself
        // refuses to go below page 1.
        bMeta.setDisplayName(page == 1 ? ChatColor.DARK_GRAY + "Назад" : ChatColor.AQUA + "Назад");
        back.setItemMeta(bMeta);
        inv.setItem(45, back);

        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta iMeta = info.getItemMeta();
        iMeta.setDisplayName(ChatColor.GOLD + "Страница " + page + " из " + totalPages);
        info.setItemMeta(iMeta);
        inv.setItem(49, info);

        ItemStack next = new ItemStack(Material.ARROW);
        ItemMeta nMeta = next.getItemMeta();
        // On the last page the arrow turns grey, but a click still calls openGUI with page + 1,
        // and openGUI's clamp redraws the last page.
        nMeta.setDisplayName(page == totalPages ? ChatColor.DARK_GRAY + "Вперёд" : ChatColor.AQUA + "Вперёд");
        next.setItemMeta(nMeta);
        inv.setItem(53, next);

        player.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        // Any view whose title contains this text is treated as the menu, and every click in it is
        // cancelled so items cannot be taken out.
        if (!e.getView().getTitle().contains("MineSchem")) return;
        e.setCancelled(true);

        ItemStack clicked = e.getCurrentItem();
        // Empty slots and items without meta are ignored.
        if (clicked == null || !clicked.hasItemMeta()) return;

        // Colour codes are stripped so the labels compare as plain text; these names must match
        // the arrow display names set in openGUI.
        String name = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
        if (name.equalsIgnoreCase("Назад")) {
            int page = playerPage.getOrDefault(player.getUniqueId(), 1);
            if (page > 1) openGUI(player, page - 1);
        } else if (name.equalsIgnoreCase("Вперёд")) {
            int page = playerPage.getOrDefault(player.getUniqueId(), 1);
            openGUI(player, page + 1);
        } else if (clicked.getType() == Material.PAPER) {
            List<String> lore = clicked.getItemMeta().getLore();
            if (lore != null && lore.size() >= 2) {
                String idLine = ChatColor.stripColor(lore.get(1));
                if (idLine.startsWith("ID:")) {
                    // For example, "ID: 42" becomes " 42", then 42. The menu closes before the
                    // asynchronous download starts.
                    int id = Integer.parseInt(idLine.replace("ID:", "").trim());
                    player.closeInventory();
                    downloadSchematicAsync(player, id);
                }
            }
        }
    }

    // ====== АВТРОИЗАЦИЯ ======
    private void loginAsync(Player player, String username, String password) {
        player.sendMessage(ChatColor.YELLOW + "⏳ Авторизация...");

        // runAsync without an executor uses the common fork-join pool, keeping the blocking HTTP
        // exchange off the server thread.
        CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL(api + "/api/login");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setDoOutput(true);
                // The connect timeout is 10 s and the read timeout is 15 s; a timeout surfaces as
                // an exception in the catch block below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);

                JsonObject json = new JsonObject();
                json.addProperty("username", username);
                json.addProperty("password", password);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }

                int code = conn.getResponseCode();
                // For non-200 statuses the body is read from the error stream, so the service's
                // own error text can be shown.
                InputStream responseStream = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                String response = new String(responseStream.readAllBytes(), StandardCharsets.UTF_8);

                Gson gson = new GsonBuilder().setLenient().create();

                JsonObject respJson;
                try {
                    respJson = gson.fromJson(response, JsonObject.class);
                } catch (Exception ex) {
                    // An unparseable body becomes an empty object, so the failure branch falls
                    // back to the generic message.
                    respJson = new JsonObject();
                }

                // Success needs status 200, a non-empty token and an id other than "0"; any other
                // combination is reported as a failed login.
                if (code == 200 && respJson.has("token") && !respJson.get("token").getAsString().isEmpty()
                        && respJson.has("id") && !respJson.get("id").getAsString().equals("0")) {

                    String token = respJson.get("token").getAsString();
                    String userId = respJson.get("id").getAsString();

                    // The login is stored and messages are sent through the scheduler, so the maps,
                    // auth.json and the player are touched on the main server thread, not the async worker.
                    Bukkit.getScheduler().runTask(MineSchemPlugin.this, () -> {
                        playerTokens.put(player.getUniqueId(), token);
                        playerIds.put(player.getUniqueId(), userId);
                        saveAuth();
                        player.sendMessage(ChatColor.GREEN + "✅ Авторизация успешна!");
                    });
                } else {
                    // The service's "error" field is shown in brackets when present.
                    String errMsg = respJson.has("error") ? respJson.get("error").getAsString() : "Неизвестная ошибка";
                    Bukkit.getScheduler().runTask(MineSchemPlugin.this, () ->
                            player.sendMessage(ChatColor.RED + "❌ Логин или пароль неправильный! (" + errMsg + ")"));
                }

            } catch (Exception e) {
                // Network and parsing exceptions end here, and the player sees the exception
                // message.
                Bukkit.getScheduler().runTask(MineSchemPlugin.this, () ->
                        player.sendMessage(ChatColor.RED + "❌ Ошибка при авторизации: " + e.getMessage()));
            }
        });
    }

    private void logout(Player player) {
        UUID uuid = player.getUniqueId();
        // Clearing both maps and rewriting auth.json makes the logout survive a restart; later
        // list and download requests go out without an Authorization header.
        playerTokens.remove(uuid);
        playerIds.remove(uuid);
        saveAuth();
        player.sendMessage(ChatColor.YELLOW + "⚠️ Вы вышли из аккаунта MineSchem.");
    }

    // ====== СПИСОК СХЕМ ======
    private void loadSchematicsAsync(Player player, int page) {
        player.sendMessage(ChatColor.YELLOW + "⏳ Загружаю список схем...");

        CompletableFuture.runAsync(() -> {
            try {
                // The schematic list comes from a GET on /api/upload; the same request is repeated
                // by downloadSchematicAsync.
                URL url = new URL(api + "/api/upload");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);

                // The token is read on the worker thread; with no token the request is sent
                // unauthenticated.
                String token = playerTokens.get(player.getUniqueId());
                if (token != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }

                int code = conn.getResponseCode();
                InputStream responseStream = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                String response = new String(responseStream.readAllBytes(), StandardCharsets.UTF_8);

                String trimmed = response.trim();
                // Bodies that are empty or don't start with { or [, such as an HTML error page,
                // are rejected before Gson sees them.
                if (trimmed.isEmpty() || (!trimmed.startsWith("{") && !trimmed.startsWith("["))) {
                    Bukkit.getScheduler().runTask(MineSchemPlugin.this, () ->
                            player.sendMessage(ChatColor.RED + "❌ Некорректный ответ от API."));
                    return;
                }

                Gson gson = new GsonBuilder().setLenient().create();
                JsonElement root = gson.fromJson(response, JsonElement.class);

                // The list is accepted either as a top-level array or as an object with a "data"
                // array, and non-object elements are skipped. Any other shape leaves the list
                // empty, which opens a one-page empty menu.
                List<JsonObject> schematics = new ArrayList<>();
                if (root.isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray()) {
                        if (e.isJsonObject()) schematics.add(e.getAsJsonObject());
                    }
                } else if (root.isJsonObject() && root.getAsJsonObject().has("data")) {
                    for (JsonElement e : root.getAsJsonObject().getAsJsonArray("data")) {
                        if (e.isJsonObject()) schematics.add(e.getAsJsonObject());
                    }
                }

                // The cache is written from the worker thread, which is why playerSchematics is a
                // concurrent map; the menu itself opens on the main thread.
                playerSchematics.put(player.getUniqueId(), schematics);
                Bukkit.getScheduler().runTask(MineSchemPlugin.this, () -> openGUI(player, page));

            } catch (Exception e) {
                Bukkit.getScheduler().runTask(MineSchemPlugin.this, () ->
                        player.sendMessage(ChatColor.RED + "❌ Ошибка загрузки: " + e.getMessage()));
            }
        });
    }

    // ====== СКАЧАТЬ СХЕМУ ======
    private void downloadSchematicAsync(Player player, int id) {
        player.sendMessage(ChatColor.YELLOW + "⏳ Скачиваю схему...");

        CompletableFuture.runAsync(() -> {
            try {
                // The list is fetched again instead of using the cache, so "/msp download <id>"
                // works without the menu having been opened.
                URL listUrl = new URL(api + "/api/upload");
                HttpURLConnection listConn = (HttpURLConnection) listUrl.openConnection();
                listConn.setRequestMethod("GET");
                String token = playerTokens.get(player.getUniqueId());
                if (token != null) listConn.setRequestProperty("Authorization", "Bearer " + token);

                String listResp;
                // getInputStream throws IOException for error statuses, so an error response ends
                // in the catch block below.
                try (InputStream listStream = listConn.getInputStream()) {
                    listResp = new String(listStream.readAllBytes(), StandardCharsets.UTF_8);
                }

                JsonElement root = new Gson().fromJson(listResp, JsonElement.class);
                String fileName = null;

                // The first entry whose id1 equals the requested id and that has schem supplies
                // the file name; the two branches mirror the two list shapes accepted when
                // loading.
                if (root.isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray()) {
                        if (e.isJsonObject() && e.getAsJsonObject().has("id1") && e.getAsJsonObject().get("id1").getAsInt() == id
                                && e.getAsJsonObject().has("schem")) {
                            fileName = e.getAsJsonObject().get("schem").getAsString();
                            break;
                        }
                    }
                } else if (root.isJsonObject() && root.getAsJsonObject().has("data")) {
                    for (JsonElement e : root.getAsJsonObject().getAsJsonArray("data")) {
                        if (e.isJsonObject() && e.getAsJsonObject().has("id1") && e.getAsJsonObject().get("id1").getAsInt() == id
                                && e.getAsJsonObject().has("schem")) {
                            fileName = e.getAsJsonObject().get("schem").getAsString();
                            break;
                        }
                    }
                }

                if (fileName == null) {
                    Bukkit.getScheduler().runTask(MineSchemPlugin.this, () ->
                            player.sendMessage(ChatColor.RED + "❌ Схема с ID " + id + " не найдена!"));
                    return;
                }

                String finalFileName = fileName;
                // The full name from the service is URL-encoded into the path query parameter; for
                // example, a space becomes "+".
                String downloadUrl = api + "/upload/upload/schem/download.php?path="
                        + URLEncoder.encode(finalFileName, StandardCharsets.UTF_8);
                // The relative path resolves against the server process's working directory.
                File folder = new File("plugins/WorldEdit/schematics/");
                if (!folder.exists()) folder.mkdirs();
                // only the bare file name, so the server cannot point outside the schematics folder
                File file = new File(folder, new File(finalFileName).getName());

                HttpURLConnection dl = (HttpURLConnection) new URL(downloadUrl).openConnection();
                dl.setRequestMethod("GET");
                dl.setConnectTimeout(10000);
                dl.setReadTimeout(30000);

                // An existing file with the same name is overwritten, and the body is copied in 4
                // KB chunks until read returns -1.
                try (InputStream in = dl.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) out.write(buffer, 0, bytesRead);
                }

                // The message shows the name as the service gave it, which can differ from the
                // base name actually saved.
                Bukkit.getScheduler().runTask(MineSchemPlugin.this, () ->
                        player.sendMessage(ChatColor.GREEN + "✅ Схема '" + finalFileName + "' скачана в WorldEdit/schematics!"));

            } catch (Exception e) {
                Bukkit.getScheduler().runTask(MineSchemPlugin.this, () ->
                        player.sendMessage(ChatColor.RED + "❌ Ошибка при скачивании: " + e.getMessage()));
            }
        });
    }

    // ====== СОХРАНЕНИЕ/ЗАГРУЗКА ТОКЕНОВ ======
    private void saveAuth() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();

            JsonObject json = new JsonObject();
            for (UUID uuid : playerTokens.keySet()) {
                JsonObject playerJson = new JsonObject();
                playerJson.addProperty("token", playerTokens.get(uuid));
                playerJson.addProperty("userId", playerIds.get(uuid));
                json.add(uuid.toString(), playerJson);
            }

            try (Writer writer = new FileWriter(configFile)) {
                writer.write(json.toString());
            }

        } catch (IOException e) {
            // Failures are only logged, and the in-memory maps stay as they are.
            getLogger().warning("Не удалось сохранить auth.json: " + e.getMessage());
        }
    }

    /**
     * Merges the saved entries into the maps; onEnable calls it once, after configFile has been
     * set.
     */
    private void loadAuth() {
        if (!configFile.exists()) return;

        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);

            JsonObject json = new Gson().fromJson(sb.toString(), JsonObject.class);
            // Gson returns null for an empty file, leaving the maps empty.
            if (json == null) return;
            for (String key : json.keySet()) {
                try {
                    // A key that is not a UUID throws IllegalArgumentException, caught below so
                    // only that entry is skipped.
                    UUID uuid = UUID.fromString(key);
                    JsonObject playerJson = json.getAsJsonObject(key);

                    // Both fields are required, so the two maps stay in step.
                    if (playerJson.has("token") && playerJson.has("userId")) {
                        playerTokens.put(uuid, playerJson.get("token").getAsString());
                        playerIds.put(uuid, playerJson.get("userId").getAsString());
                    } else {
                        getLogger().warning("Пропущен игрок с некорректными данными: " + key);
                    }
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Пропущен некорректный ключ в auth.json: " + key);
                }
            }
        } catch (IOException e) {
            getLogger().warning("Не удалось загрузить auth.json: " + e.getMessage());
        }
    }
}
