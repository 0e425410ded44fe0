/*
 * Bukkit plugin that keeps one Skype name per player in the plugin configuration, keyed by the
 * lowercased sender name. onEnable writes the default configuration, whose message templates the
 * command handler reads with &-colour codes translated. The /skype command branches on argument
 * count: none shows the caller's own entry, one looks up another player, and "set <name>" stores
 * the caller's entry and saves the file. Keys present in the default configuration count as
 * settings, so they are never written or returned as Skype names.
 */
package net.landerex.skypes;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	
		@Override
		public void onEnable() {
			
			getConfig().options().copyDefaults(true);
			saveDefaultConfig();
			ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
			c.sendMessage(ChatColor.AQUA + "The plugin has been successfully activated Version: " + getDescription().getVersion());

		}

		@Override
		public void onDisable() {
			ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
			c.sendMessage("§cThe plugin has been successfully disabled");
		}

	    @Override
	    public boolean onCommand(CommandSender sender,Command cmd,String label,String[] args)
	    {
	        if(cmd.getName().equalsIgnoreCase("skype"))
	        {
	        	if(args.length == 0) {
	        		sender.sendMessage("§bVersion: " + getDescription().getVersion());
	        		// Without skype.player this falls through to return false, so Bukkit shows the
	        		// command's usage instead.
	        		if(sender.hasPermission("skype.player")) {
	        			
	        			sender.sendMessage("§bCommands:");
	        			sender.sendMessage("§e/skype set §7<yourskype>");
	        			sender.sendMessage("§e/skype §7<player>");
	        			sender.sendMessage("§eYour Skype: " +  getSkype(sender.getName().toLowerCase()));
	        			return true;

	        		}
	        		
	        	} else if(args.length == 1) {
	        		  if(sender.hasPermission("skype.player.others")) {
	        		    	  // A missing entry makes replace() throw, which is reported as "not found"
	        		    	  try {
	        		    	 String skype = getSkype(args[0].toLowerCase());
	        		    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skypemessage")).replace("%skype", skype).replace("%player", args[0]));
	        		      } catch(Exception d) {
	        		    	 sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skypenotfound")).replace("%player", args[0]));
	        		      }
	        		      return true;
	        		    	  
	        		    
	        	} else {
	        		sender.sendMessage("§cYou no have permissions");
	        		return true;
	        		 
	        	 } 
	        	 
	        } else  
	        	if(args.length == 2) { 

					if(args[0].equalsIgnoreCase("set")) {
						if(sender.hasPermission("skype.set")) {
							// Stops a player whose lowercased name equals a default setting key
							// from overwriting that setting, such as a template read by getString
							// here.
							if(isSettingKey(sender.getName().toLowerCase())) {
								sender.sendMessage("§cThis name cannot be used");
								return true;
							}
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("skypeset")).replace("%skype", args[1]));
							// Keying by the lowercased name means /skype Steve and /skype steve
							// later read the same entry.
							getConfig().set(sender.getName().toLowerCase(), args[1]);   	
							saveConfig();
							return true;
						} else {
							sender.sendMessage("§cYou no have permissions");
							return true;
						}
					} 	
	        	} else   if(args.length < 0 || args.length > 2) {	  
	        		sender.sendMessage("§cThis command doesnt exist");
	        	}

	        	 
	        }
	        
		// Reached without permission for the bare command, with a two-word command other than set,
		// or with more than two arguments; false makes Bukkit print the usage.
		return false;
	    }

	    private boolean isSettingKey(String key) {
	    	Configuration defaults = getConfig().getDefaults();
	    	return defaults != null && defaults.contains(key);
	    }

	    private String getSkype(String key) {
	    	// Null both for setting keys and for players without an entry; in the lookup branch
	    	// that null reaches replace() and ends in the not-found message.
	    	return isSettingKey(key) ? null : getConfig().getString(key);
	    }

}
