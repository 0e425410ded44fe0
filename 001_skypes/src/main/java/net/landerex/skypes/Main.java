/*
 * A Bukkit plugin that stores one Skype name per player in a MySQL table and serves it through the
 * /skype command. onEnable loads the config and calls openConnection, which fills the static
 * connection that every lookup and write uses; onDisable closes it. onCommand branches on the
 * argument count and words, checks permissions, and hands off to getSkype, setSkype, adminSetSkype
 * or adminRemoveSkype. Each of those runs a SELECT by lowercased name and then an UPDATE or
 * INSERT. A removal is stored as the text "N/A" rather than deleting the row, and replies come
 * from config templates with % placeholders and & colour codes.
 */
package net.landerex.skypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Main
  extends JavaPlugin
{
  /**
   * Shared by all methods and set only by openConnection, so it is null until onEnable runs and
   * stays null if the first connect fails.
   */
  static Connection conn;
  /**
   * Used here only to create the table; the queries build their own PreparedStatement.
   */
  static Statement s;
  
  public void onEnable()
  {
    // Merges the bundled default keys into the loaded config so that lookups such as
    // getString("skypemessage") find a value; saveDefaultConfig writes config.yml only when it
    // does not yet exist.
    getConfig().options().copyDefaults(true);
    saveDefaultConfig();
    ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
    c.sendMessage(ChatColor.AQUA + "The plugin has been successfully activated Version: " + getDescription().getVersion());
    // The connection is opened last, after the config that holds the mysql.* keys has been loaded.
    openConnection();
  }
  
  public void onDisable()
  {
    ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
    c.sendMessage("§cThe plugin has been successfully disabled");
    try
    {
      // conn is null if openConnection never succeeded, so closing is skipped.
      if (conn != null) {
        conn.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public synchronized void openConnection()
  {
    String host = getConfig().getString("mysql.host");
    String name = getConfig().getString("mysql.username");
    String database = getConfig().getString("mysql.database");
    String password = getConfig().getString("mysql.password");
    try
    {
      conn = DriverManager.getConnection("jdbc:mysql://" + host + ":3306/" + database + "?" + "autoReconnect=true&failOverReadOnly=false&maxReconnects=10", name, password);
      s = conn.createStatement();
      s.executeUpdate("CREATE TABLE IF NOT EXISTS `skypes` (`name` varchar(32), `skype` varchar(32));");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Replies to player with the stored Skype of target, matching on the lowercased name that the
   * writers store. A missing row and a row holding "N/A" both give the skypenotfound template.
   * Otherwise it sends skypemessage with %skype and %player filled in; for example, "&a%player:
   * %skype" for target bob stored as bob123 becomes a green "bob: bob123".
   */
  public void getSkype(CommandSender player, String target)
  {
    try
    {
      PreparedStatement query = conn.prepareStatement("SELECT `skype` FROM `skypes` WHERE name = ?");
      query.setString(1, target.toLowerCase());
      ResultSet result = query.executeQuery();
      if (result.next())
      {
        if (result.getString("skype").equals("N/A")) {
          player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skypenotfound").replace("%player", target)));
        } else {
          player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skypemessage").replace("%skype", result.getString("skype")).replace("%player", target)));
        }
      }
      else
      {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skypenotfound").replace("%player", target)));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns the raw stored value for target without messaging anyone; the bare /skype help screen
   * uses it. A found row returns its value as stored, which is "N/A" after a removal. The initial
   * empty string is what the caller gets if the query throws.
   */
  public String onlyGetSkype(String target)
  {
    String skype = "";
    try
    {
      PreparedStatement query = conn.prepareStatement("SELECT `skype` FROM `skypes` WHERE name = ?");
      query.setString(1, target.toLowerCase());
      ResultSet result = query.executeQuery();
      if (result.next()) {
        skype = result.getString("skype");
      } else if ((!result.next()) || (result.getString("skype") == "N/A")) {
        skype = "N/A";
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return skype;
  }
  
  /**
   * Stores skype under the sender's own lowercased name, updating an existing row or otherwise
   * inserting one. Passing "N/A" records a removal and replies with skyperemoved instead of
   * skypeset. The remove command passes the literal "N/A" for this.
   */
  public void setSkype(CommandSender player, String skype)
  {
    try
    {
      PreparedStatement query = conn.prepareStatement("SELECT `skype` FROM `skypes` WHERE name = ?");
      query.setString(1, player.getName().toLowerCase());
      ResultSet result = query.executeQuery();
      if (result.next())
      {
        if (skype == "N/A")
        {
          PreparedStatement update = conn.prepareStatement("UPDATE `skypes` set `skype`=? WHERE `name`=?");
          update.setString(1, skype);
          update.setString(2, player.getName().toLowerCase());
          update.executeUpdate();
          player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skyperemoved").replace("%player", player.getName())));
        }
        else
        {
          PreparedStatement update = conn.prepareStatement("UPDATE `skypes` set `skype`=? WHERE `name`=?");
          update.setString(1, skype);
          update.setString(2, player.getName().toLowerCase());
          update.executeUpdate();
          player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skypeset").replace("%skype", skype)));
        }
      }
      else if (skype != "N/A")
      {
        PreparedStatement insert = conn.prepareStatement("INSERT INTO `skypes` (`name`, `skype`) VALUES (?, ?)");
        insert.setString(1, player.getName().toLowerCase());
        insert.setString(2, skype);
        insert.executeUpdate();
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skypeset").replace("%skype", skype)));
      }
      else
      {
        PreparedStatement insert = conn.prepareStatement("INSERT INTO `skypes` (`name`, `skype`) VALUES (?, ?)");
        insert.setString(1, player.getName().toLowerCase());
        insert.setString(2, skype);
        insert.executeUpdate();
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skyperemoved").replace("%player", player.getName())));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Marks target as having no Skype by storing "N/A", and inserts a row if the name was never
   * stored, so a later getSkype reports not found either way. The confirmation is sent before the
   * write, so it appears even if the UPDATE or INSERT then throws.
   */
  public void adminRemoveSkype(CommandSender player, String target)
  {
    try
    {
      PreparedStatement query = conn.prepareStatement("SELECT `skype` FROM `skypes` WHERE `name`=?");
      query.setString(1, target.toLowerCase());
      ResultSet result = query.executeQuery();
      if (result.next())
      {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("adminskyperemoved").replace("%target", target)));
        PreparedStatement update = conn.prepareStatement("UPDATE `skypes` set `skype`='N/A' WHERE `name`=?");
        update.setString(1, target.toLowerCase());
        update.executeUpdate();
      }
      else
      {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("adminskyperemoved").replace("%target", target)));
        PreparedStatement insert = conn.prepareStatement("INSERT INTO `skypes` (`name`, `skype`) VALUES (?, ?)");
        insert.setString(1, target.toLowerCase());
        insert.setString(2, "N/A");
        insert.executeUpdate();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Uses the same select-then-update-or-insert pattern on another player's name, storing skype
   * exactly as given. The adminskypeset confirmation is also sent before the write.
   */
  public void adminSetSkype(CommandSender player, String target, String skype)
  {
    try
    {
      PreparedStatement query = conn.prepareStatement("SELECT `skype` FROM `skypes` WHERE `name`=?");
      query.setString(1, target.toLowerCase());
      ResultSet result = query.executeQuery();
      if (result.next())
      {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("adminskypeset").replace("%target", target).replace("%skype", skype)));
        PreparedStatement update = conn.prepareStatement("UPDATE `skypes` set `skype`=? WHERE `name`=?");
        update.setString(1, skype);
        update.setString(2, target.toLowerCase());
        update.executeUpdate();
      }
      else
      {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("adminskypeset").replace("%target", target).replace("%skype", skype)));
        PreparedStatement insert = conn.prepareStatement("INSERT INTO `skypes` (`name`, `skype`) VALUES (?, ?)");
        insert.setString(1, target.toLowerCase());
        insert.setString(2, skype);
        insert.executeUpdate();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Branches on args.length first and on the words second. Returning false makes Bukkit show the
   * command's usage, which happens on paths that fall through, such as a sender without
   * skype.player running a bare /skype.
   */
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
  {
    if (cmd.getName().equalsIgnoreCase("skype")) {
      if (args.length == 0)
      {
        sender.sendMessage("§bVersion: " + getDescription().getVersion());
        if (sender.hasPermission("skype.player"))
        {
          sender.sendMessage("§bSkypePlugin || Commands:");
          sender.sendMessage("§e/skype set §3<yourskype>");
          sender.sendMessage("§e/skype remove");
          sender.sendMessage("§e/skype §3<player>");
          
          // Looked up by the sender's name in lowercase, matching how setSkype stores it.
          sender.sendMessage("§eYour Skype: " + onlyGetSkype(sender.getName().toLowerCase()));
          if (sender.hasPermission("skype.admin"))
          {
            sender.sendMessage("§e/skype admin set <player> <skype>");
            sender.sendMessage("§e/skype admin remove <player>");
          }
          return true;
        }
      }
      else if (args.length == 1)
      {
        // Every one-argument form, remove included, first needs skype.player.others; remove also
        // needs skype.player.
        if (sender.hasPermission("skype.player.others")) {
          if (args[0].equalsIgnoreCase("admin"))
          {
            if (sender.hasPermission("skype.admin")) {
              sender.sendMessage("§eUse /skype admin help");
            }
            return true;
          }
          else if (args[0].equalsIgnoreCase("remove"))
          {
            if (sender.hasPermission("skype.player")) {
              setSkype(sender, "N/A");
            }
            return true;
          }
          else if (sender.hasPermission("skype.player.others"))
          {
            // Any other single word is taken as a player name; for example, /skype Bob looks up
            // bob.
            getSkype(sender, args[0].toLowerCase());
            return true;
          }
          else
          {
            sender.sendMessage("§cYou no have permissions");
            return true;
          }
        } else {
          sender.sendMessage("§cYou no have permissions");
          return true;
        }
      }
      else
      {
        if (args.length == 2)
        {
          // /skype set <skype> writes the sender's own entry, and the value is stored as typed,
          // not lowercased.
          if (args[0].equalsIgnoreCase("set"))
          {
            if (sender.hasPermission("skype.set")) {
              setSkype(sender, args[1]);
              return true;
            } else {
              sender.sendMessage("§cYou no have permissions");
              return true;
            }
          }
          if ((args[0].equalsIgnoreCase("admin")) && (args[1].equalsIgnoreCase("help"))) {
            if (sender.hasPermission("skype.admin"))
            {
              sender.sendMessage("§e/skype admin set <player> <skype>");
              sender.sendMessage("§e/skype admin remove <player>");
            }
            else
            {
              return true;
            }
          }
          // A two-word admin set or remove has no player name, so only a hint is shown and false
          // is returned.
          if ((args[0].equalsIgnoreCase("admin")) && (
            (args[1].equalsIgnoreCase("set")) || (args[1].equalsIgnoreCase("remove"))))
          {
            if (sender.hasPermission("skype.admin"))
            {
              if (args[1].equalsIgnoreCase("set")) {
                sender.sendMessage("§eUse /skype set <player> <skype>");
              }
              if (args[1].equalsIgnoreCase("remove")) {
                sender.sendMessage("§eUse /skype remove <player>");
              }
            }
            else
            {
              return true;
            }
            return false;
          }
        }
        else if (args.length == 3)
        {
          // For admin remove, the sender first gets adminskyperemoved from adminRemoveSkype and
          // then skyperemoved here, so two messages arrive.
          if ((args[0].equalsIgnoreCase("admin")) && (
            (args[1].equalsIgnoreCase("set")) || (args[1].equalsIgnoreCase("remove"))))
          {
            if (sender.hasPermission("skype.admin"))
            {
              if (args[1].equalsIgnoreCase("set")) {
                sender.sendMessage("§eUse /skype set <player> <skype>");
              }
              if (args[1].equalsIgnoreCase("remove"))
              {
                adminRemoveSkype(sender, args[2]);
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skyperemoved").replace("%player", args[2])));
                return true;
              }
            }
            else
            {
              return true;
            }
          }
          else {
            sender.sendMessage("§cThis command doesnt exist");
          }
        }
        else if (args.length == 4)
        {
          // /skype admin set <player> <skype> is the only four-word form that acts.
          if ((args[0].equalsIgnoreCase("admin")) && (args[1].equalsIgnoreCase("set")))
          {
            if (sender.hasPermission("skype.admin")) {
              adminSetSkype(sender, args[2], args[3]);
              return true;
            } else {
              return true;
            }
          }
          else {
            sender.sendMessage("§cThis command doesnt exist");
          }
        }
        else {
          sender.sendMessage("§cThis command doesnt exist");
        }
      }
    }
    // Reached for commands other than skype and for any branch above that does not return.
    return false;
  }
}
