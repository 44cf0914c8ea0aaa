/*
 * Tests the MineSchem plug-in end to end against a local SchemService. The service serves 22
 * generated schematic files to the single account steve:secret and runs for the whole class, with
 * its address put in the mineschem.api system property. Before each test auth.json is deleted and
 * a fresh Server loads and enables the plug-in, so no login carries over. Each test types commands
 * or clicks and then awaits the expected message, which matches only lines printed after the
 * previous match, so checks must follow the order of output. Results are read from the open chest,
 * auth.json and plugins/WorldEdit/schematics.
 */
package com.welvedex.mineschemplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SchemService;
import standin.Server;

/** Runs in target/server: the plug-in is loaded by its plugin.yml, the service stand-in serves files/. */
class MineSchemPluginTest {
    /**
     * Relative to the working directory, like files/ and plugins/WorldEdit/schematics below.
     */
    private static final File AUTH = new File("plugins/MineSchemPlugin/auth.json");
    private static HttpServer service;

    private Server server;
    private JavaPlugin plugin;

    @BeforeAll
    static void startService() throws Exception {
        File files = new File("files");
        files.mkdirs();
        // The zero padding of %02d keeps name order equal to number order (s02 before s10). The
        // service numbers files by sorted position, so ID 3 is s03.schem.
        for (int i = 1; i <= 22; i++) {
            Files.writeString(new File(files, String.format("s%02d.schem", i)).toPath(), "schematic " + i);
        }
        // Port 0 takes any free port. The one account is number 1, which is the userId the login
        // test expects.
        service = SchemService.start(0, files, List.of("steve:secret"));
        System.setProperty("mineschem.api", "http://127.0.0.1:" + service.getAddress().getPort());
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    @BeforeEach
    void start() throws Exception {
        // Without this, a login saved by an earlier test would be loaded and the empty-auth check
        // would fail.
        AUTH.delete();
        startServer();
    }

    private void startServer() throws Exception {
        // Output is discarded, but every line is still kept in server.printed, which await
        // searches.
        server = new Server("Steve", new PrintStream(OutputStream.nullOutputStream()));
        plugin = server.load(getClass().getClassLoader());
        server.enable();
    }

    private void login() throws Exception {
        server.type("/msplogin steve secret");
        // await also runs queued main-thread tasks until a line matches, and fails after 15
        // seconds.
        server.await("Авторизация успешна!");
    }

    private JsonObject auth() throws Exception {
        return JsonParser.parseString(Files.readString(AUTH.toPath())).getAsJsonObject();
    }

    private String uuid() {
        return server.player.getUniqueId().toString();
    }

    private void assertDownloaded(String name) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File("files", name).toPath()),
                Files.readAllBytes(new File("plugins/WorldEdit/schematics", name).toPath()));
    }

    @Test
    void enableSetsTheExecutorsAndDisableWritesAuth() throws Exception {
        for (String command : List.of("msplogin", "msplogout", "msp")) {
            assertSame(plugin, plugin.getCommand(command).getExecutor());
        }
        server.disable();
        // With nobody logged in, disabling writes an empty JSON object.
        assertEquals(new JsonObject(), auth());
    }

    @Test
    void consoleIsRefused() throws Exception {
        // Without the slash the line is sent by the console, not the player.
        server.type("msp");
        server.await("Команды доступны только игрокам!");
    }

    @Test
    void loginNeedsBothArgumentsAndTheRightPassword() throws Exception {
        server.type("/msplogin steve");
        server.await("Используй: /msplogin <логин> <пароль>");
        server.type("/msplogin steve wrong");
        server.await("Логин или пароль неправильный! (Invalid username or password)");
        assertFalse(AUTH.exists());

        login();
        JsonObject entry = auth().getAsJsonObject(uuid());
        assertEquals("1", entry.get("userId").getAsString());
        assertFalse(entry.get("token").getAsString().isEmpty());
    }

    @Test
    void logoutDropsTheEntryAndListsWithoutToken() throws Exception {
        login();
        server.type("/msplogout");
        server.await("Вы вышли из аккаунта MineSchem.");
        assertFalse(auth().has(uuid()));

        // The service refuses the list without a token, so there is a single page and slot 10,
        // which holds s01 when logged in, stays empty.
        server.type("/msp");
        server.await("Страница 1 из 1");
        assertNull(server.getOpenView().getTopInventory().getItem(10));
    }

    @Test
    void browseAndPageThroughTheChest() throws Exception {
        login();
        server.type("/msp");
        // 22 files at 21 per page (slots 10–16, 19–25, 28–34) give two pages. Page 1 ends with s21
        // in slot 34, page 2 holds only s22 in slot 10, so slot 11 there is null.
        server.await("Страница 1 из 2");
        Inventory chest = server.getOpenView().getTopInventory();
        assertEquals(54, chest.getSize());
        assertEquals(Material.RED_STAINED_GLASS_PANE, chest.getItem(9).getType());
        assertEquals(Material.ARROW, chest.getItem(45).getType());
        assertEquals("s21", ChatColor.stripColor(chest.getItem(34).getItemMeta().getDisplayName()));
        assertEquals(List.of("s21.schem", "ID: 21", "Клик — скачать"),
                chest.getItem(34).getItemMeta().getLore().stream().map(ChatColor::stripColor).toList());
        assertNull(chest.getItem(37));

        assertTrue(server.click(53).isCancelled());
        server.await("Страница 2 из 2");
        assertNull(server.getOpenView().getTopInventory().getItem(11));
        // Next on the last page stays on page 2.
        server.click(53);
        server.await("Страница 2 из 2");
        server.click(45);
        server.await("Страница 1 из 2");
        // Previous on page 1 and a click on border slot 0 are cancelled and must print nothing, so
        // the count of printed lines stays the same.
        int printed = server.printed.size();
        assertTrue(server.click(45).isCancelled());
        assertTrue(server.click(0).isCancelled());
        assertEquals(printed, server.printed.size());
    }

    @Test
    void clickOnPaperDownloadsThatFile() throws Exception {
        login();
        server.type("/msp");
        server.await("Страница 1 из 2");
        // Slot 11 is the second file, s02. The chest closes before the download message arrives.
        server.click(11);
        assertNull(server.getOpenView());
        server.await("Схема 's02.schem' скачана в WorldEdit/schematics!");
        assertDownloaded("s02.schem");
    }

    @Test
    void downloadById() throws Exception {
        login();
        server.type("/msp download 3");
        server.await("Схема 's03.schem' скачана в WorldEdit/schematics!");
        assertDownloaded("s03.schem");
        server.type("/msp download 999");
        server.await("Схема с ID 999 не найдена!");
        server.type("/msp download x");
        server.await("ID должен быть числом!");
    }

    @Test
    void loginSurvivesRestartAndMalformedEntriesAreSkipped() throws Exception {
        login();
        server.disable();
        JsonObject saved = auth();
        // One key that is not a UUID and one UUID with no data, each of which should be skipped
        // with its own message.
        saved.add("not-a-uuid", new JsonObject());
        saved.add(UUID.randomUUID().toString(), new JsonObject());
        Files.writeString(AUTH.toPath(), saved.toString());

        // A new Server keeps the player's UUID for the same name, so the saved steve entry still
        // matches and the listing has two pages again.
        startServer();
        server.await("Пропущен некорректный ключ в auth.json: not-a-uuid");
        server.await("Пропущен игрок с некорректными данными");
        server.type("/msp");
        server.await("Страница 1 из 2");
    }
}
