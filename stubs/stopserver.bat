#!/bin/sh
# Stand-in for the ZKBioSecurity server's stopserver.bat (a host program that is not rebuilt here).
echo "ZKBioSecurity server stopped"
