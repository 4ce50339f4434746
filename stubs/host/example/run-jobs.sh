#!/usr/bin/env bash
# Runs the bundles' jobs one after the other on the example content, through the host.
# Build first: mvn -B -q package -DskipTests
set -euo pipefail
cd "$(dirname "$0")/../../.."
EXAMPLE=stubs/host/example
java -cp "stubs/host/target/lib/*" com.ralvanix.cq.stubs.SiteSearchServer $EXAMPLE/site 8089 &
SEARCH=$!
trap 'kill $SEARCH' EXIT
sleep 2
java -Dsite.search.url="http://localhost:8089/search/results.aspx?" -jar stubs/host/target/host.jar \
  --content $EXAMPLE/content.json:/content \
  --content $EXAMPLE/common-content.json:/etc/aetna-common-content \
  --content $EXAMPLE/workflow-models.json:/etc/workflow/models \
  --content $EXAMPLE/users-notifications.json:/etc/aetna-tools \
  --content $EXAMPLE/tasks.json:/etc/taskmanagement/tasks/2026-12-01 \
  --file $EXAMPLE/one.jpg:/content/dam/site/one.jpg/jcr:content/renditions/original \
  --file $EXAMPLE/two.jpg:/content/dam/site/two.jpg/jcr:content/renditions/original \
  --file $EXAMPLE/notification.txt:/etc/notification/page.txt \
  "USER ann ann@example.com" "USER author author@example.com reviewers" "USER editor editor@example.com reviewers" \
  "DUMP /etc/taskmanagement/tasks" \
  "GET /bin/dam/metadata?path=/content/dam/site&exportType=json" \
  "GET /bin/dam/metadata?path=/content/dam/site&exportType=excel" \
  "POST /bin/dam/metadata file=@$EXAMPLE/metadata.xlsx currentPage=/content/admin/metadata.html" \
  "DUMP /content/dam/site/one.jpg/jcr:content/metadata" \
  "GET /bin/dam/tags?paths=aetna-people:,aetna-aspects:" \
  "POST /bin/dam/renditions assetPath=/content/dam/site/one.jpg x=0 y=0 width=200 height=100 prefix=crop rescaleWidth=0 rescaleHeight=0" \
  "WORKFLOW DAM+Renditions+Step /content/dam/site/two.jpg/jcr:content/renditions/original" \
  "WORKFLOW DAM+Metadata+Extraction+Step /content/dam/site/two.jpg/jcr:content/renditions/original" \
  "WORKFLOW DAM+Set+Last+Modified+Date+Step /content/dam/site/two.jpg/jcr:content/metadata" \
  "WORKFLOW DAM+Metadata+Processing+Verification+Step /content/dam/site/two.jpg" \
  "DUMP /content/dam/site/two.jpg/jcr:content/metadata" \
  "GET /bin/dam/migration?assets-path=/content/dam/site&destination-path=/content/dam/moved&move=true" \
  "DUMP /content/site/home/jcr:content/image" \
  "POST /bin/workflow/task requestor_name=Bob requestor_email=bob@example.com request_project_name=Spring+sale request_audience=Members request_description=New+banners request_new_content=create_new_content request_start_date=12/20/26 request_expiration_date=01/20/27 confirmationpage=/content/request/thanks.html request_file1=@$EXAMPLE/site/dental.html" \
  "SET /etc/taskmanagement/tasks/requests/site-refresh/Write+copy jcr:primaryType=granite:Task name=Write+copy description=Write+the+copy taskTypeName=projectsubtask" \
  "SET /etc/taskmanagement/tasks/requests/site-refresh/Activate+or+Deactivate+the+Content selectedAction=Run+Workflow+Now+(Content+Path+REQUIRED)" \
  "SET /etc/taskmanagement/tasks/requests/site-refresh/Review+Request completedBy=editor endTime=2026-12-17T10:00:00.000Z status=COMPLETE selectedAction=Request+Denied" \
  "POST /bin/workflow/task/reopen task-name=requests/site-refresh comment=Reopened" \
  "POST /bin/workflow/task/moverename project-name=requests/site-refresh new-project-path=/etc/taskmanagement/tasks/requests new-project-name=7+Site+refresh+2027" \
  "DUMP /etc/taskmanagement/tasks/requests" \
  "DUMP /var/workflow/instances" \
  "LOCK /content/site/plans author" \
  "WORKFLOW Page+Unlock /content/site/plans" \
  "WORKFLOW Page+Unlock+Notification /content/site/plans data.jcr:lockOwner=author EMAIL_PATH=/etc/notification/page.txt" \
  "WORKFLOW Participant+Notification /content/site/plans PARTICIPANT=true item.selectedparticipant=reviewers SEND_EMAIL=true EMAIL_PATH=/etc/notification/page.txt" \
  "WORKFLOW Publish+Workflow+Rejection /content/site/plans USER_GROUP=reviewers SEND_EMAIL=true EMAIL_PATH=/etc/notification/page.txt" \
  "WORKFLOW Users+Notifications /content/site/home PROCESS_ARGS=http://www.example.com item.comment=Published" \
  "POST /bin/xmlformgeneration file=@$EXAMPLE/tools-manuals.xlsx fileType=tools-manuals currentPage=/content/admin/xml.html" \
  "POST /bin/xmlformgeneration file=@$EXAMPLE/small-business.xlsx fileType=small-business currentPage=/content/admin/xml.html" \
  "CAT /content/aetna/employers-organizations/xml/small-business-products.xml" \
  "POST /bin/xmlformgeneration file=@$EXAMPLE/sales-reference.xlsx fileType=sales-reference sheetIndexes=Brokers currentPage=/content/admin/xml.html" \
  "CAT /content/aetna/insurance-producer/xml/sales-contact-tool.xml" \
  "POST /bin/xmlformgeneration file=@$EXAMPLE/zip-codes-per-market.xlsx fileType=zip-codes-per-market currentPage=/content/admin/xml.html" \
  "DUMP /etc/aetna-common-content/zip-codes-per-market" \
  "GET /etc/aetna-common-content/zip-codes-per-market.zipCodeService.75001.json" \
  "GET /etc/aetna-common-content/zip-codes-per-market.zipCodeService.77010.json" \
  "GET /bin/scraping/images?root=/content/site" \
  "GET /bin/tagloader?tag-title=Families&page-path=/content/site/plans" \
  "GET /bin/articlemodule/interstitials?page=/content/site/home.html" \
  "GET /bin/search?q=dental+plans" \
  MAIL
